/* Stand-in for the JSR 75 PIM interface (MicroEmulator's microemu-jsr-75 has only the file API). */
package javax.microedition.pim;

public interface Contact extends PIMItem {
    int NAME_FAMILY = 0;
    int NAME_GIVEN = 1;
    int FORMATTED_NAME = 105;
    int NAME = 106;
    int TEL = 115;

    int ATTR_ASST = 1;
    int ATTR_AUTO = 2;
    int ATTR_FAX = 4;
    int ATTR_HOME = 8;
    int ATTR_MOBILE = 16;
    int ATTR_OTHER = 32;
    int ATTR_PAGER = 64;
    int ATTR_PREFERRED = 128;
    int ATTR_SMS = 256;
    int ATTR_WORK = 512;
}
