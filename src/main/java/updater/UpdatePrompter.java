/*
 * Single method; the implementation owns the prompt and what happens on confirmation.
 */
package updater;

import cn.valsavel.utils.update.UpdateAgent;

/**
 * 有新版本时提示用户，用户确认后调用 agent.update()
 */
public interface UpdatePrompter {
    void prompt(UpdateAgent agent);
}
