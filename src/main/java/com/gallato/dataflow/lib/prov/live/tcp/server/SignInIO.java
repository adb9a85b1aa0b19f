/*
 * Runs the server side of one TCP sign-in: a one-shot timer bounded by the parent's sign-in
 * timeout is armed at construction, start() reads one SignIn record, and the read callback picks a
 * reply. A client whose keep-alive is below the parent's minimum, or whose permissions refuse the
 * connection, gets a Shutdown record and is failed once the write completes. Otherwise a SignIn
 * reply is written and, when that write succeeds, the timer is cancelled and the socket is handed
 * to the parent with its permissions and keep-alive. Every failure path goes through cancel(),
 * which reports to the parent.
 */
package com.gallato.dataflow.lib.prov.live.tcp.server;

import com.gallato.asio.lib.api.Asio;
import com.gallato.asio.lib.api.IHandleTimeout;
import com.gallato.asio.lib.api.IHandleWrite;
import com.gallato.asio.lib.api.IOMessageCode;
import com.gallato.asio.lib.api.TCPSocket;
import com.gallato.asio.lib.api.Timer;
import com.gallato.asio.lib.api.protocol.Shutdown;
import com.gallato.asio.lib.api.protocol.SignIn;
import com.gallato.asio.lib.api.record.IHandleReadRecord;
import com.gallato.asio.lib.api.record.IRecord;
import com.gallato.asio.lib.api.record.RecordReader;
import com.gallato.asio.lib.api.record.RecordWriter;
import com.gallato.dataflow.lib.spi.authentication.IClientPermissions;
import com.gallato.util.lib.api.Duration;
import com.gallato.util.lib.api.Pair;
import com.gallato.util.lib.api.autolog.Logger;

/**
 * Class handling sign-in (TCP only).
 */
public class SignInIO implements IHandleReadRecord, IHandleWrite {
	private static final Logger logger = Logger.getLogger(SignInIO.class);
	private final LiveDataServerTCP parent;
	private final TCPSocket socket;
	private final int serial_number;
	private final Timer timer;
	/**
	 * Set only on the accept path before the reply is written, and passed to the parent once the
	 * write succeeds.
	 */
	private IClientPermissions permissions; // client permissions
	private Duration client_keep_alive; // client suggested keep alive
	/**
	 * Non-null means the reply being written is a Shutdown, so handle_write fails the sign-in with
	 * this reason instead of adding the client.
	 */
	private String shutdown_after_write = null; // e.g. "keepalive too low", "access denied"
	private final IHandleTimeout handleTimeout = new IHandleTimeout() {
		@Override
		public void handle_timeout(final IOMessageCode ec) {
			// Only an OK code leads to cancelling. Any other code is ignored.
			if (ec.isOK())
				cancel("Timeout"); 
		}
	};

	/**
	 * Constructor
	 * 
	 * @param parent         the parent server client handler
	 * @param socket         socket
	 * @param serial_number  connection serial number
	 */
	public SignInIO(final LiveDataServerTCP parent, final TCPSocket socket, final int serial_number) {
		this.parent = parent;
		this.socket = socket;
		this.serial_number =  serial_number;
		// Armed before any read so a client that never sends a sign-in, or never finishes one, is
		// still dropped.
		this.timer = Asio.waitFromNowOnce(socket.getIOService(), parent.signinTimeout, handleTimeout);
	}

	/**
	 * start reading sign-in request
	 */
	public void start() {
		new RecordReader(socket, SignIn.signInFactory).read_record(this);
	}

	/**
	 * Cancel socket I/O
	 */
	private void cancel(final String reason) {
		// Makes cancel idempotent, so a timeout after an I/O failure (or the reverse) reports
		// signinFailed to the parent only once.
		if (socket.cancelled())
			return;
		socket.cancel();
		timer.cancel();
		parent.signinFailed(serial_number, reason);
	}

	private void logDebug(Object object) {
		logger.debug("("+serial_number+") "+object);
	}

	//----------------------------------------------------------------
	//                  Implementation of Callbacks
	//----------------------------------------------------------------

	@Override
	public void handle_read_record(final IRecord _record, final IOMessageCode code) {
		if (code.isOK()) {
			// An OK read that yields no record, or a record of another type, is a protocol error.
			if ((_record != null) && (_record instanceof SignIn)) {
				SignIn signIn = (SignIn)_record;
				logDebug("Received sign-in | "+signIn);
				client_keep_alive = signIn.get_keep_alive();

				IRecord _record_out;

				// For example, a suggested keep-alive shorter than the parent's minimum is refused
				// with Shutdown code 100 before permissions are looked up at all.
				if (client_keep_alive.compareTo(parent.minimumClientKeepAlive) < 0) {
					shutdown_after_write = "Keep-alive too low ("+client_keep_alive+" < "+parent.minimumClientKeepAlive+")";
					_record_out = new Shutdown(100, shutdown_after_write);
				} else {
					permissions = parent.getPermissions(signIn);
					Pair<String, Short> shutdownReason = permissions.mayConnect();
					if (shutdownReason!=null) {
						String message = shutdownReason.first();
						// A missing code in the permission answer becomes 0.
						short code_ = shutdownReason.second() != null ? shutdownReason.second() : 0;
						shutdown_after_write = "Access denied";
						if (message != null)
							shutdown_after_write += " | " + message;

						// The client receives only the permission message, which may be null,
						// while the local failure reason also carries the "Access denied" prefix.
						_record_out = new Shutdown(code_, message);
					} else {
						_record_out = new SignIn(null, parent.getServerIdentifier(), serial_number, parent.serverKeepAlive);
					}
				}
				socket.write(RecordWriter.allocate_and_encode(_record_out), this);
			} else {
				cancel("Expecting sign-in record");
			}
		} else {
			cancel(code.toString());
		}
	}

	@Override
	public void handle_write(final IOMessageCode code) {
		if (code.isOK()) {
			// The timer is cancelled before the handoff so a late timeout cannot cancel a socket
			// the parent now owns.
			if (shutdown_after_write == null) {
				timer.cancel();
				parent.addClient(socket, permissions, client_keep_alive, serial_number);
			} else {
				cancel(shutdown_after_write);
			}
		} else {
			cancel(code.toString());
		}
	}

}
