package cat.ereza.properbusbcn;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cat.ereza.properbusbcn";
  public static final String BUILD_TYPE = "release";
  public static final String SYNC_ACCOUNT_NAME = "Next bus Barcelona";
  public static final String SYNC_ACCOUNT_TYPE = "cat.ereza.properbusbcn.account";
  public static final String SYNC_AUTHORITY = "cat.ereza.properbusbcn.syncadapter";
  public static final int VERSION_CODE = 48;
  public static final String VERSION_NAME = "5.9.1";
}
