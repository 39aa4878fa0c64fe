package unnamed;

public class dj {

	/** E0: command data */
	public static final ew bb = new ew("E0");

	/** E1: response data */
	public static final ew c = new ew("E1");

	/** E2: PIN status notice */
	public static final ew b = new ew("E2");

	/** E4: online request */
	public static final ew be = new ew("E4");

	/** E5: approved */
	public static final ew bd = new ew("E5");

	/** E6: declined */
	public static final ew bf = new ew("E6");

	/** E7: cashback check */
	public static final ew bc = new ew("E7");

	/** ED: software information */
	public static final ew bh = new ew("ED");

	/** 62: file control information */
	public static final ew s = new ew("62");

	/** 48: card status */
	public static final ew d = new ew("48");

	/** 50: application label */
	public static final ew f = new ew("50");

	/** 5F20: cardholder name */
	public static final ew i = new ew("5F20");

	/** 5F28: issuer country code */
	public static final ew n = new ew("5F28");

	/** 5F2A: transaction currency code */
	public static final ew m = new ew("5F2A");

	/** 5F34: PAN sequence number */
	public static final ew p = new ew("5F34");

	/** 5F36: transaction currency exponent */
	public static final ew q = new ew("5F36");

	/** 80: file size */
	public static final ew v = new ew("80");

	/** 82: application interchange profile */
	public static final ew x = new ew("82");

	/** 95: terminal verification results */
	public static final ew L = new ew("95");

	/** 9A: transaction date */
	public static final ew bV = new ew("9A");

	/** 9B: transaction status information */
	public static final ew N = new ew("9B");

	/** 9C: transaction type */
	public static final ew O = new ew("9C");

	/** 9F21: transaction time */
	public static final ew bW = new ew("9F21");

	/** 9F02: amount authorised */
	public static final ew T = new ew("9F02");

	/** 9F03: amount other */
	public static final ew U = new ew("9F03");

	/** 9F06: application identifier */
	public static final ew X = new ew("9F06");

	/** 9F07: application usage control */
	public static final ew Y = new ew("9F07");

	/** 9F10: issuer application data */
	public static final ew af = new ew("9F10");

	/** 9F1A: terminal country code */
	public static final ew al = new ew("9F1A");

	/** 9F1E: terminal id */
	public static final ew ao = new ew("9F1E");

	/** 9F26: application cryptogram */
	public static final ew as = new ew("9F26");

	/** 9F27: cryptogram information data */
	public static final ew at = new ew("9F27");

	/** 9F33: terminal capabilities */
	public static final ew ay = new ew("9F33");

	/** 9F34: CVM results */
	public static final ew az = new ew("9F34");

	/** 9F36: application transaction counter */
	public static final ew aB = new ew("9F36");

	/** 9F37: unpredictable number */
	public static final ew aC = new ew("9F37");

	/** 9F6E: form factor indicator */
	public static final ew aQ = new ew("9F6E");

	/** DF0D: software name */
	public static final ew aY = new ew("DF0D");

	/** DF0E: software version */
	public static final ew ba = new ew("DF0E");

	/** DF8101: PIN status */
	public static final ew bm = new ew("DF8101");

	/** DF8102: cashback requested */
	public static final ew bn = new ew("DF8102");

	/** DF8103: start option */
	public static final ew bo = new ew("DF8103");

	/** DF8104: key pressed */
	public static final ew bp = new ew("DF8104");

	/** DF8105: entry prompt */
	public static final ew bq = new ew("DF8105");

	/** DF8106: entry format */
	public static final ew br = new ew("DF8106");

	/** DF8107: digits entered */
	public static final ew bs = new ew("DF8107");

	/** DF8108: stream offset */
	public static final ew bu = new ew("DF8108");

	/** DF8109: stream size */
	public static final ew bv = new ew("DF8109");

	/** DF810A: stream timeout */
	public static final ew bw = new ew("DF810A");

	/** DF810B: MD5 of the written file */
	public static final ew bx = new ew("DF810B");

	/** DF810C: P2PE status */
	public static final ew by = new ew("DF810C");

	/** DF810D: track 2 */
	public static final ew bz = new ew("DF810D");

	/** DF810E: data KSN */
	public static final ew bA = new ew("DF810E");

	/** DF810F: PIN block */
	public static final ew bB = new ew("DF810F");

	/** DF8110: PIN KSN */
	public static final ew bC = new ew("DF8110");

	/** DF8111: masked track 2 */
	public static final ew bD = new ew("DF8111");

	/** DF8112: masked track 2 of a chip card */
	public static final ew bE = new ew("DF8112");

	/** DF8113: battery percent */
	public static final ew bX = new ew("DF8113");
}
