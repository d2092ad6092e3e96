// Replacement of promptlibrary's button (not served by any registry), written from its callers:
// a text and the listener called when it is tapped (none: the tap only closes the sheet).
package me.leefeng.promptlibrary;

public class PromptButton {
    final String text;
    final PromptButtonListener listener;

    public PromptButton(String text, PromptButtonListener listener) {
        this.text = text;
        this.listener = listener;
    }
}
