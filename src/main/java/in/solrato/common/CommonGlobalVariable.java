/*
 * Eagerly created singleton: every caller shares the one instance and sets its end flag through
 * it.
 */
package in.solrato.common;

/**
 * Process-wide flags shared between screens.
 */
public class CommonGlobalVariable {

	private static CommonGlobalVariable instance = new CommonGlobalVariable();

	/** 処理終了フラグ */
	private boolean end;

	private CommonGlobalVariable() {
	}

	public static CommonGlobalVariable getInstance() {
		return instance;
	}

	public void setEnd(boolean x_end) {
		this.end = x_end;
	}
}
