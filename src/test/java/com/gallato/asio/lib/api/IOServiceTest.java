package com.gallato.asio.lib.api;

import com.gallato.util.lib.api.Duration;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;

public class IOServiceTest {

	/**
	 * When no selector could be opened, run() ends at once and still tells the waiting handlers
	 * why.
	 */
	@Test
	public void withoutASelectorRunTellsTheWaitingHandlers() throws Exception {
		final IOService service = new IOService();
		// as if Selector.open() had failed in the constructor
		final Field selector = IOService.class.getDeclaredField("selector");
		selector.setAccessible(true);
		selector.set(service, null);
		final Field code = IOService.class.getDeclaredField("runMessageCode");
		code.setAccessible(true);
		code.set(service, IOMessageCode.OPEN_SELECTOR_ERROR);

		final AtomicReference<IOMessageCode> told = new AtomicReference<IOMessageCode>();
		Asio.waitFromNowOnce(service, new Duration(1, Duration.Unit.SECONDS), new IHandleTimeout() {
			public void handle_timeout(IOMessageCode mc) { told.set(mc); }
		});
		service.run();
		assertEquals(IOMessageCode.OPEN_SELECTOR_ERROR, told.get());
	}
}
