// A payment as a caller of the SDK makes it: java -cp target/classes example/Example.java HOST PORT AMOUNT
import com.raltevan.sdk.miura.emv.tlv.ISOUtil;
import com.raltevan.sdk.miura.request.HostRequest;
import com.raltevan.sdk.miura.response.ResponseManager;

import java.net.Socket;

public class Example {

	public static void main(String[] args) throws Exception {
		// The host and port come from the first two arguments, and try-with-resources closes the
		// socket even when a later step throws.
		try (Socket socket = new Socket(args[0], Integer.parseInt(args[1]))) {
			// The third argument reaches ResponseManager unchanged as the amount text, and the
			// manager reads and writes over this one socket.
			ResponseManager manager = new ResponseManager(socket.getInputStream(), socket.getOutputStream(), args[2]);
			manager.startTransaction();
			HostRequest request = manager.getHostRequest();
			System.out.println("EMV: " + request.isEMVTransaction() + ", swipe: " + request.isSwipeTransaction()
					+ ", approved: " + request.isTransactionApproved());
			System.out.println("masked track: " + request.getMaskedTrack());
			System.out.println("track 2: " + request.getTrack2() + ", KSN: " + request.getKsn());
			System.out.println("cardholder: " + request.getCardHolderName());
			// This is guarded because ISOUtil.hexString reads b.length and would throw on a null
			// array.
			System.out.println("ICC data: " + (request.getIccData() == null ? null : ISOUtil.hexString(request.getIccData())));
			System.out.println("message: " + (manager.getMessage() == null ? null : manager.getMessage().getMessage()));
			// Only an approved chip payment goes on to the host stage; a swipe result is just
			// printed.
			if (request.isEMVTransaction() && request.isTransactionApproved()) {
				manager.C_ChipTransaction_Continue(ISOUtil.hex2byte("E0048A023030"));
				System.out.println("host approved: " + request.isTransactionApproved() + ", TC: " + request.getTC());
				manager.transactionApproved();
			}
			// This runs before the socket closes at the end of the try block.
			manager.disconnect();
		}
	}
}
