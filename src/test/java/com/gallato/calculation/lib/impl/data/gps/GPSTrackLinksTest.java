/*
 * Removing and inserting GPSPos samples must keep two chains linked: the plain next/prev chain and
 * a separate connect chain that can skip nodes, both read back through PositionAttachments. A
 * GPSDataSet must also overwrite its newest node when a sample repeats that node's time. Each
 * sample is built by one helper at the same place, so only its time and its links tell samples
 * apart.
 */
package com.gallato.calculation.lib.impl.data.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.gallato.calculation.lib.api.attachments.PositionAttachments;
import com.gallato.map.lib.api.IMapProj;
import com.gallato.map.lib.api.MapLocator;
import com.gallato.model.lib.api.ModelLocator;
import com.gallato.model.lib.api.data.IPositionFactory;

import org.junit.Test;

import java.util.UUID;

/**
 * The links of a track and their attachment mirrors stay right when samples are removed,
 * inserted or sent again.
 */
public class GPSTrackLinksTest {

	private final IMapProj proj = MapLocator.createMapProjection("eqrectm", 54);

	private GPSPos pos(long time) {
		// All samples share the point 10 E, 54 N and this one projection, so each assert checks
		// links and never coordinates.
		return new GPSPos(time, 10, 54, 0, 0, 0, proj, 0);
	}

	@Test
	public void connectMirrorsFollowTheConnectChain() {
		// the connect chain skips nodes of the plain chain: cp .. p - x - n .. cn
		GPSPos cp = pos(1), p = pos(2), x = pos(3), n = pos(4), cn = pos(5);
		// Links are set by hand in both directions; x is the only node that sits in both chains.
		p.setNext(x);
		x.setPrev(p);
		x.setNext(n);
		n.setPrev(x);
		cp.setConnectNext(x);
		x.setConnectPrev(cp);
		x.setConnectNext(cn);
		cn.setConnectPrev(x);

		// Removing x must join cp and cn directly, while p gets no connect link, because p was
		// never in the connect chain.
		x.remove();
		assertSame(cn, PositionAttachments.getConnectNextPosition(cp));
		assertSame(cp, PositionAttachments.getConnectPrevPosition(cn));
		assertNull(PositionAttachments.getConnectNextPosition(p));

		GPSPos y = pos(3);
		// The arguments come as n, cn, p, cp, and the asserts show that y becomes next of p and
		// sits between cp and cn in the connect chain.
		y.insert(n, cn, p, cp);
		assertSame(y, PositionAttachments.getConnectNextPosition(cp));
		assertSame(y, PositionAttachments.getConnectPrevPosition(cn));
		assertSame(y, PositionAttachments.getNextPosition(p));

		// a first sample with only a connect predecessor
		GPSPos first = pos(6), last = pos(7);
		first.setConnectPrev(cp);
		first.setNext(last);
		last.setPrev(first);
		// first has a connect predecessor but no connect successor, so removing it must clear cp's
		// connect next rather than leave it pointing at first.
		first.remove();
		assertNull(PositionAttachments.getConnectNextPosition(cp));
	}

	@Test
	public void sampleAtTheNewestTimeUpdatesIt() {
		GPSDataSet track = new GPSDataSet(proj, 0);
		IPositionFactory positions = ModelLocator.getPositionFactory();
		UUID boat = UUID.randomUUID();
		track.newCompetitorPos(boat, 1000, positions.createPosition(10, 54), 0);
		track.newCompetitorPos(boat, 2000, positions.createPosition(10.001, 54), 0);
		// A second sample at 2000 with a new longitude; the asserts expect it to overwrite the
		// node at 2000, which stays last and now reads 10.002.
		track.newCompetitorPos(boat, 2000, positions.createPosition(10.002, 54), 0);

		// The newest node is reached as the successor of getOlderPosition.
		GPSPos newest = ((GPSPos) track.getOlderPosition()).getNext();
		assertNull(newest.getNext());
		assertEquals(10.002, newest.getLongitude(), 0);
	}
}
