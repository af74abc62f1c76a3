package com.valvimex.mobile;

/**
 * Valeurs de build.
 */
public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.valvimex.mobile";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 52;
    public static final String VERSION_NAME = "2.12.3";

    /** URL du serveur par défaut. */
    public static final String DEFAULT_SERVER_URL = "https://server.example";

    /** Clé publique EC (SPKI base64) pour vérifier les mises à jour. */
    public static final String UPDATE_PUBLIC_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEIDr5Bciqop8CxHZ4Yqlniqroir4nu/GdsvhDFbaFOYp48ja8oiz3rR0K/VXem3oknRuo9MQhHX/qWSOUy1F7fQ==";
}
