// Stand-in for FlutterBoost's route options (a host, not served by any registry): the page name
// and arguments of a page to open, made with the builder b_2 (i = page name, f = arguments,
// g = build).
package qa;

import java.util.Map;

public class u {
    private final String pageName;
    private final Map<String, Object> arguments;

    private u(String pageName, Map<String, Object> arguments) {
        this.pageName = pageName;
        this.arguments = arguments;
    }

    public String getPageName() {
        return pageName;
    }

    public Map<String, Object> getArguments() {
        return arguments;
    }

    /** The page's unique id: the app gives none, so the container has none either. */
    public String getUrl() {
        return null;
    }

    public static class b_2 {
        private String pageName;
        private Map<String, Object> arguments;

        public b_2 i(String pageName) {
            this.pageName = pageName;
            return this;
        }

        public b_2 f(Map<String, Object> arguments) {
            this.arguments = arguments;
            return this;
        }

        public u g() {
            return new u(pageName, arguments);
        }
    }
}
