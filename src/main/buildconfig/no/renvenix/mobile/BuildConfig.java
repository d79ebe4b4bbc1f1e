package no.renvenix.mobile;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "no.renvenix.mobile";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.1.0";
  public static final String RENVENIX_API_BASE_URL = "${renvenix.apiBaseUrl}";
  public static final Boolean ENABLE_E2E_FLOW = ${renvenix.enableE2EFlow};
}
