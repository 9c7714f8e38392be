package in.solrato.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The list handed to the slideshow and the video player in the "messages" extra.
 */
public class CommonMessages implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<CommonMessage> messages;

	public List<CommonMessage> getMessages() {
		return messages;
	}

	/**
	 * A copy is kept, so the list stays serializable whatever list the caller passes.
	 */
	public void setMessages(List<? extends CommonMessage> x_messages) {
		this.messages = (x_messages == null) ? null : new ArrayList<CommonMessage>(x_messages);
	}
}
