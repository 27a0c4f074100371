package mellevex.jsputil;

/**
 * The DICOM services a device can have, in the order of the device settings table.
 */
public enum DICOMService {
  AGet(false, false), ARtv(false, false), AFwd(false, false), UnEd(true, false),
  StrU(false, true), StrP(true, true), QR_U(false, true), QR_P(true, true),
  MWLU(false, false), MWLP(true, false), RM_U(false, false), RM_P(true, false),
  MRep(true, false), ComU(true, true);

  private final boolean separator;
  private final boolean cwlSupport;

  private DICOMService(boolean separator, boolean cwlSupport) {
    this.separator = separator;
    this.cwlSupport = cwlSupport;
  }

  public String getServiceCode() {
    return name();
  }

  /** The service with this code, or null. */
  public static DICOMService getByCode(String code) {
    for (DICOMService service : values()) {
      if (service.name().equals(code)) return service;
    }
    return null;
  }

  /** Whether a separator column follows this service in the settings table. */
  public boolean needSeparator() {
    return separator;
  }

  /** Whether a db-only (child work list) server offers this service: storage, query and commitment. */
  public boolean doesCWLSupportService() {
    return cwlSupport;
  }
}
