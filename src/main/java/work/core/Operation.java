package work.core;

/**
 * 一次排队操作：包装 androidx.work 返回的 {@link androidx.work.Operation}。
 */
public class Operation {

    public final androidx.work.Operation operation;

    public Operation(androidx.work.Operation operation) {
        this.operation = operation;
    }
}
