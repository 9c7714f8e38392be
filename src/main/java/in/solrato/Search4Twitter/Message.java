/*
 * Gives this package its own Message type, inheriting everything from CommonMessage unchanged.
 */
package in.solrato.Search4Twitter;

import in.solrato.common.CommonMessage;

public class Message extends CommonMessage {

}
