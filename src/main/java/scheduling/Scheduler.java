package scheduling;

/**
 * Runs a section of work under the scheduler's guard and returns its result.
 */
public interface Scheduler {

    <T> T schedule(Section<T> section);

    interface Section<T> {
        T run();
    }
}
