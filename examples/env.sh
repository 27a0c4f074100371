# Environment for the examples: the configuration in examples/conf, every other folder under
# target/example-env, the database of the tests. Source it from the checkout's top folder.
top=$(pwd)
ex=$top/target/example-env
export CONF=${CONF:-$top/examples/conf} TMP=$ex/tmp ARCHIVE_VAR=$ex/archive HL7_VAR=$ex/hl7 HL7_VMD_DIR=$ex/hl7/vmd
export HL7_DEVICE_CONFIG=$ex/hl7/devices.cfg DICOM_VAR=$ex/dicom DICOM_HOME=$ex/dicomhome DCMTK_VAR=$ex/dcmtk
export IFACE_VAR=$ex/iface IFACE_REPORT_CONFIG_FILE=$ex/iface/report.cfg IFACE_ORDER_CONFIG_FILE=$ex/iface/order.cfg
export DOTCOM_HOME=$top/src/main/dotcom SERVERIP=127.0.0.1 SERVERNAME=localhost COMP_NAME=example LOG_OPER_FACILITY=local0
export TARGETTBL=TARGETTBL DEVSERVTBL=DEVSERVTBL MSGFLOWTBL=MSGFLOWTBL
export DB_URL=${DB_URL:-jdbc:mariadb://127.0.0.1:3306/dotcom_test} DB_USER=${DB_USER:-dotcom} DB_PASSWORD=${DB_PASSWORD:-dotcom}
mkdir -p "$TMP" "$ARCHIVE_VAR" "$HL7_VMD_DIR" "$DICOM_VAR/devices" "$DICOM_HOME/bin" "$DCMTK_VAR" "$IFACE_VAR"
[ -f "$DICOM_HOME/version" ] || echo 8.1.2 > "$DICOM_HOME/version"
cp stubs/bin/restart "$DICOM_HOME/bin/restart"
mvn -B -q -Dstyle.color=never compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CLASSPATH=$top/target/classes:$(cat target/classpath.txt)
export CLASSPATH
