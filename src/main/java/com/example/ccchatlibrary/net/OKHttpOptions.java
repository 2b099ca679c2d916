package com.example.ccchatlibrary.net;

import java.util.HashMap;
import java.util.Map;

/**
 * One request: its method (1 is a POST of the params as a form, anything else a GET with them in
 * the query), its URL and its params.
 */
public class OKHttpOptions {

    final int method;
    final String url;
    final Map<String, Object> params;

    private OKHttpOptions(OKHttpOptionsBuilder builder) {
        method = builder.method;
        url = builder.url;
        params = builder.params;
    }

    public static class OKHttpOptionsBuilder {

        private int method;
        private String url;
        private Map<String, Object> params = new HashMap<>();

        public OKHttpOptionsBuilder method(int method) {
            this.method = method;
            return this;
        }

        public OKHttpOptionsBuilder url(String url) {
            this.url = url;
            return this;
        }

        public OKHttpOptionsBuilder params(Map<String, Object> params) {
            this.params = params;
            return this;
        }

        public OKHttpOptions build() {
            return new OKHttpOptions(this);
        }
    }
}
