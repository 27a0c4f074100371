package mellevex.dotcom;

/**
 * An object that is saved to and read from a configuration tree under the name m_dcName.
 */
public abstract class DCSerializableObject {
  protected String m_dcName;

  /** A composite named m_dcName holding this object's fields. */
  public DCCompositeField dcSerialize() {
    DCCompositeField field = new DCCompositeField(m_dcName);
    dcSerialize(field);
    return field;
  }

  protected abstract void dcSerialize(DCCompositeField field);

  protected abstract void dcDeserialize(DCCompositeField field) throws DCException;

  /** The text of a string field, null for a composite. */
  public static String getStringFrom(DCField field) {
    return field instanceof DCStringField ? ((DCStringField) field).m_value : null;
  }

  /** The subfields of a composite, null when there are none or the field holds text. */
  public static DCField[] getSubFieldsFrom(DCField field) {
    return field instanceof DCCompositeField ? ((DCCompositeField) field).getSubFields() : null;
  }

  /** Builds the object the field's name stands for and reads it from the field. */
  public static DCSerializableObject createDCSerializableObjectFrom(DCField field) throws DCException {
    DCSerializableObject object;
    switch (field.getName()) {
      case "Device": object = new Device(); break;
      case "DotcomDevice": object = new DotcomDevice(); break;
      case "SourceDevice": object = new BackupSourceDevice(); break;
      case "BackupDevice": object = new BackupTargetDevice(); break;
      case "ExternalEradDevice": object = new ExternalEradDevice(); break;
      case "MediaCreatorDevice": object = new MediaCreatorDevice(); break;
      case "MediaPacsDevice": object = new MediaPacsDevice(); break;
      case "DeviceInterface": object = new DeviceInterface(); break;
      case "DicomInterface": object = new DicomInterface(); break;
      case "ArchiveSettings":
      case "LimitSettings":
      case "ProcessModeSettings":
      case "HL7ServerSettings":
      case "DICOMSettings":
      case "SchedulerSettings": object = new DeviceProperties(); break;
      default: throw new DCException("Unknown configuration element " + field.getName());
    }
    object.m_dcName = field.getName();
    if (field instanceof DCCompositeField) {
      object.dcDeserialize((DCCompositeField) field);
    } else {
      // an element without subfields holds no text either
      object.dcDeserialize(new DCCompositeField(field.getName()));
    }
    return object;
  }
}
