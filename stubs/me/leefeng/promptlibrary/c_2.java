// Replacement of promptlibrary's button (not served by any registry), written from its callers:
// a text and the listener called when it is tapped (none: the tap only closes the sheet).
package me.leefeng.promptlibrary;

public class c_2 {
    final String text;
    final d_2 listener;

    public c_2(String text, d_2 listener) {
        this.text = text;
        this.listener = listener;
    }
}
