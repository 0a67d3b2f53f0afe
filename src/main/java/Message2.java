/*
 * Holds one message's fields and turns them into the pipe-separated record text that RmsManager
 * stores and parses back. The constructor splits a trailing CWM word off the subject, and
 * stampDate fills the date from the current clock.
 */
import java.util.Calendar;
import java.util.Date;

public final class Message2 {

    public String sender = "";
    public String subject = "";
    public String date = "";
    public String suffix = "";
    public int type = 0;
    public int status = 0;          // 0=new; 1=old
    public int recordId = 0;
    public int active = 1;


    /**
     * Constructor
     */
    public Message2(String sndr, String subj, int typ, int rid) {

    	sender = sndr;
        subject = subj;
        type = typ;
        recordId = rid;

		if (type == 0) {

			// Finds the last space, and subj must be non-null here. With no space, or a space only
			// at index 0, the subject stays whole; "Hi there CWM12" becomes subject "Hi there" and
			// suffix " CWM12", keeping the space that getFullText rejoins.
			int ix = subject.lastIndexOf(' ', subject.length()-1);

			if (ix > 0) {
				String tmp = subject.substring(ix);

				if (tmp.startsWith(" CWM")) {
					// split the suffix off the subject
					subject = subj.substring(0, ix);
					suffix = subj.substring(ix);
				}
			}
        } else {
			sender = "868";
			suffix = "";
		}
    }

    /**
     * Reset all fields to their defaults
     */
	public final void reset() {

		sender = "";
        subject = "";
        date = "";
        suffix = "";
        type = 0;
        status = 0;
        recordId = 0;
        active = 1;
    }

    /**
     * Set Date field
     */
	public final void stampDate() {

		Date today = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(today);
		int year = cal.get(Calendar.YEAR);
		// Calendar months start at 0. Only the minute is zero-padded, so 9 hours 7 minutes gives
		// 9:07.
		int month = cal.get(Calendar.MONTH)+1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
        if (minute < 10) {
			date = year + "/" + month + "/" + day + " " + hour + ":0" + minute;
        } else {
			date = year + "/" + month + "/" + day + " " + hour + ":" + minute;
        }
    }

    /**
     * Assemble complete message body text
     */
    public final String getFullText() {
		return subject + suffix;
    }

    /**
     * Returns as a string in the form expected by RmsManager.addFolderData()
     */
    public final String toRecordString() {

		String str = null;

		if (status == 0) {
			str = "N|";

        } else {
			str = "O|";
		}

		// Each field ends with '|', in the order addFolderData reads them back: status, date,
		// sender, subject, suffix.
		return str + date + "|" + sender + "|" + subject + "|" + suffix + "|";
    }
}
