// Replacement of promptlibrary's button listener (not served by any registry), written from its
// callers: a is called with the button that was tapped.
package me.leefeng.promptlibrary;

public interface d_2 {
    void a(c_2 button);
}
