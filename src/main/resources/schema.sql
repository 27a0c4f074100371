-- The tables this part of the server reads and writes (MariaDB).
-- TARGETTBL, DEVSERVTBL and MSGFLOWTBL are the default names of the tables named by the
-- environment variables of the same names.

-- Devices: TYPE is DicomToolbox.DeviceType's letter, HOST the IP address, PROTOCOL 'T' plain or 'S' secure.
CREATE TABLE IF NOT EXISTS TARGETTBL (
  ID VARCHAR(64) NOT NULL PRIMARY KEY,
  TYPE CHAR(1) NOT NULL,
  HOST VARCHAR(255),
  HOSTNAME VARCHAR(255),
  PORT INT,
  AE VARCHAR(16) DEFAULT '',
  PROTOCOL CHAR(1),
  CATEGORYID VARCHAR(16),
  APPLICID VARCHAR(64) DEFAULT '',
  FACILITYID VARCHAR(64) DEFAULT '',
  RESOURCENO VARCHAR(16),
  RESOURCEDICOM VARCHAR(16),
  RESOURCEHTTP VARCHAR(16),
  RESOURCEREG VARCHAR(16),
  RESOURCEDBASEREG VARCHAR(16)
);

-- Services of the devices (four-letter codes).
CREATE TABLE IF NOT EXISTS DEVSERVTBL (
  DEVICE VARCHAR(64) NOT NULL,
  SERVICE CHAR(4) NOT NULL
);

-- Report and order message flows: OBJTYPE is the event letter.
CREATE TABLE IF NOT EXISTS MSGFLOWTBL (
  SOURCE VARCHAR(64) NOT NULL,
  TARGET VARCHAR(64) NOT NULL,
  OBJTYPE CHAR(1) NOT NULL
);

-- Devices holding a study.
CREATE TABLE IF NOT EXISTS STORESTATE (
  STUDYUID VARCHAR(64) NOT NULL,
  DEVICE VARCHAR(64) NOT NULL
);

-- Studies: the hub (OHUB) that owns each.
CREATE TABLE IF NOT EXISTS Dcstudy (
  ID VARCHAR(64) NOT NULL PRIMARY KEY,
  OHUB VARCHAR(64) NOT NULL
);

-- Field definitions: TBL the table holding the field, DICOMTAG "gggg,eeee", CUSTOMFIELD a USER
-- field name, KIND 'C' for calculated and 'I' for internal fields.
CREATE TABLE IF NOT EXISTS Dcfields (
  NAME VARCHAR(64) NOT NULL,
  TBL VARCHAR(64) NOT NULL,
  HEADER VARCHAR(128),
  DICOMTAG VARCHAR(16),
  CUSTOMFIELD VARCHAR(64),
  KIND CHAR(1)
);
