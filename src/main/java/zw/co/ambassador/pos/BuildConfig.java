package zw.co.ambassador.pos;

public final class BuildConfig {
  /** Whether the build type is debug or not. */
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";

  public static final String APPLICATION_ID = "zw.co.ambassador.pos";
  public static final String VERSION_NAME = "0.11.0-pilot.2";
  public static final int VERSION_CODE = 12;
  public static final String API_BASE_URL = "https://pos.backend.example";
  public static final String ENTITLEMENT_PUBLIC_KEY_AWS_VS002_2026_08 = "MCowBQYDK2VwAyEA0/hDrSe79MdQklqfLagE+I65H0rDgTcjc7Yz73kWtgs=";
  public static final String ENTITLEMENT_PUBLIC_KEY_AMBASSADOR_POS_2026_10 = "MCowBQYDK2VwAyEA9RGD0qJfYkRnHdi1TCxp/nkJ6FPHMwhVTRx/e8RgX+0=";
  public static final boolean ALLOW_SCREENSHOTS = false;
}
