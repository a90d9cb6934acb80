package com.fenbedor.app;

/**
 * Title and message of a dialog that the handler in MobileActivity shows on the UI thread.
 */
public class DialogMessage {
    public String title;
    public String message;

    public DialogMessage(String title, String message) {
        this.title = title;
        this.message = message;
    }
}
