// Replacement of promptlibrary's button listener (not served by any registry), written from its
// callers: onClick is called with the button that was tapped.
package me.leefeng.promptlibrary;

public interface PromptButtonListener {
    void onClick(PromptButton button);
}
