package uni.app.UNIF0EE526;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uni.app.UNIF0EE526";
  public static final String BUILD_TYPE = "release";
  public static final String OAK = "0b883bb50b10069a0c83a7db134d25121";
  public static final int VERSION_CODE = 115;
  public static final String VERSION_NAME = "1.1.5";
  // custom config values
  public static final String UTSVersion = "46304545353236";
}
