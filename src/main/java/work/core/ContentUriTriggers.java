package work.core;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashSet;
import java.util.Set;

/**
 * 用于观察内容提供程序 URI 更改的触发器集合。
 */
public final class ContentUriTriggers {
    public final Set<Trigger> triggers = new HashSet<>();

    /**
     * 向集合中添加新触发器。
     *
     * @param uri        与触发器关联的 URI
     * @param descendants 决定是否将内容提供程序更改提供给 URI 的子级的标记。
     */
    public void add(@NonNull Uri uri, boolean descendants) {
        Trigger triggers = new Trigger(uri, descendants);
        this.triggers.add(triggers);
    }

    /**
     * 集合中的触发器列表。
     *
     * @return 内容 URI 触发器集合。如果没有任何触发器，则为空集合。
     */
    @NonNull
    public Set<Trigger> getTriggers() {
        return triggers;
    }

    /**
     * 用于检索集合的大小的 Getter。
     *
     * @return 作为此集合成员的触发器数量。
     */
    public int size() {
        return triggers.size();
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ContentUriTriggers that = (ContentUriTriggers) o;

        return triggers.equals(that.triggers);
    }

    @Override
    public int hashCode() {
        return triggers.hashCode();
    }

    /**
     * 观察的内容提供者 URI 的持有者。{@link #getUri()} 为观察的 URI，{@link #isDescendants()} 表示是否同时观察其下层 URI。
     */
    public static final class Trigger {
        public final Uri uri;
        public final boolean descendants;

        /**
         * 内容提供者 URI 触发器类的构造函数。
         *
         * @param uri        内容提供者的 URI。
         * @param descendants 指示后代的标记。
         */
        public Trigger(@NonNull Uri uri, boolean descendants) {
            this.uri = uri;
            this.descendants = descendants;
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Trigger trigger = (Trigger) o;
            if (descendants != trigger.descendants) return false;
            return uri.equals(trigger.uri);
        }

        @Override
        public int hashCode() {
            int result = uri.hashCode();
            result = 31 * result + (descendants ? 1 : 0);
            return result;
        }

        /**
         * 内容提供者 URI 的 Getter。
         *
         * @return 观察的 URI。
         */
        @NonNull
        public Uri getUri() {
            return uri;
        }

        /**
         * 是否同时观察 {@link #getUri()} 的下层 URI。
         *
         * @return 如果后代需要触发，则为 True。
         */
        public boolean isDescendants() {
            return descendants;
        }
    }
}
