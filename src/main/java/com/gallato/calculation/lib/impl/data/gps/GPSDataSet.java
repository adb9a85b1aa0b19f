/*
 * Keeps one GPS track as a doubly linked chain of GPSPos nodes, sorted by time from olderPosition
 * to newerPosition, and answers lookups by time or by distance offset along it. newCompetitorPos
 * projects each incoming sample through the map projection, splices it into the chain, drops the
 * oldest node when a positive cap is exceeded, and then hands the stored node to each registered
 * filter. getPos and getPositionByDistance start from the cached current position and walk the
 * chain, preferring the connectNext and connectPrev links where they are set. They build
 * interpolated nodes between two stored ones. currentPosition and currentTimems form a cache that
 * removal, trimming and clean reset together.
 */
package com.gallato.calculation.lib.impl.data.gps;

import com.gallato.calculation.lib.api.attachments.PositionAttachments;
import com.gallato.calculation.lib.api.data.IGPSDataSet;
import com.gallato.calculation.lib.api.filter.IGPSFilter;
import com.gallato.map.lib.api.IMapProj;
import com.gallato.model.lib.api.data.IPosition;
import com.gallato.model.lib.impl.data.Position;
import com.gallato.util.lib.api.MathUtils;
import com.gallato.util.lib.api.autolog.Logger;

import java.util.LinkedList;
import java.util.UUID;

public class GPSDataSet implements IGPSDataSet {
	private static final Logger LOG = Logger.getLogger(GPSDataSet.class);
	/**
	 * Newest node by timestamp: the tail, where appends and backward searches start.
	 */
	private GPSPos newerPosition = null;
	/**
	 * Oldest node: the head, which trimming drops first.
	 */
	private GPSPos olderPosition = null;
	/**
	 * Result of the last getCurrentPos call and starting point of searches. It may be an
	 * interpolated node that is not linked into the chain.
	 */
	protected GPSPos currentPosition = null;
	/**
	 * Time that produced currentPosition. A value of 0 with a null currentPosition means no cache.
	 */
	private long currentTimems;
	/**
	 * Number of distinct nodes in the chain. A sample that overwrites an existing timestamp does
	 * not add to it.
	 */
	private int positionsNumber = 0;

	private IMapProj mapProj;
	LinkedList<IGPSFilter> filters;
	/**
	 * Cap on positionsNumber. Zero or a negative value disables trimming.
	 */
	private final long maxPositionsStored;

	public GPSDataSet(IMapProj mapProj, long maxPositionsStored) {
		currentTimems = 0;
		this.mapProj = mapProj;
		this.filters = new LinkedList<IGPSFilter>();
		this.maxPositionsStored = maxPositionsStored;
	}

	/**
	 * The stored node is _pos, not necessarily _new: when the timestamp already exists,
	 * insertGPSPos copies the data into the old node and returns it, so the count stays the same.
	 * Each call trims at most one head node, and only when that head has a successor, so a
	 * one-node chain is kept whatever the cap.
	 */
	@Override
	public synchronized void newCompetitorPos(UUID competitorId, long samplingtime, IPosition position, double offset) {
		// Without a projection, for instance after clean, samples are ignored.
		if (mapProj == null)
			return;

		GPSPos _new = new GPSPos(samplingtime, position.getLongitude(), position.getLatitude(), position.getSpeed(), position.getDirection(),
						position.getHeight(), mapProj, offset);
		GPSPos _pos = insertGPSPos(_new);

		if (_pos == _new)
			positionsNumber++;
		if (positionsNumber > maxPositionsStored && maxPositionsStored > 0) {
			// Dropping the head that is cached as current clears the cache, because the node is
			// about to leave the chain.
			if (currentPosition != null && currentPosition == olderPosition) {
				currentPosition = null;
				currentTimems = 0;
			}
			if (olderPosition != null) {
				GPSPos _next = olderPosition.getNext();
				if (_next != null) {
					_next.setPrev(null);
					_next.setConnectPrev(null);
					olderPosition.setNext(null);
					olderPosition.setConnectNext(null);
					// The cache is also cleared when the dropped head is at or before the cached
					// time, so the next getPos starts again from newerPosition.
					if (olderPosition.getTimestamp() <= currentTimems) {
						setCurrentPos(null);
						setCurrentTimems(0);
					}
					olderPosition = _next;
					positionsNumber--;
				}
			}
		}

		// Filters run in registration order on the stored node, after insertion and trimming.
		for (IGPSFilter filter : filters)
			filter.filterGPSPos(this, _pos);
	}

	/**
	 * Keeps the chain sorted by timestamp and returns the node that now holds the sample. A sample
	 * newer than the tail is appended in constant time; otherwise the method walks back from the
	 * tail. An equal timestamp overwrites the existing node in place, and that node is returned
	 * instead of sg. Only next and prev are set here; connect links are not touched.
	 */
	private GPSPos insertGPSPos(GPSPos sg) {
		if (newerPosition != null) {
			if (sg.after(newerPosition)) {
				sg.setPrev(newerPosition);
				newerPosition.setNext(sg);
				newerPosition = sg;
				return sg;
			}

			// looking for temporal position
			GPSPos o = newerPosition;
			while (o != null) {
				if (o.getTimestamp() == sg.getTimestamp()) {
					o.setPosData(sg);
					return o;
				}
				// o cannot be the tail here, because a sample newer than the tail was appended
				// above, so o.getNext() is non-null.
				if (o.before(sg)) {
					sg.setPrev(o);
					sg.setNext(o.getNext());
					o.getNext().setPrev(sg);
					o.setNext(sg);
					return sg;
				}

				o = o.getPrev();
			}

			// sg is older than every node, so it becomes the new head.
			sg.setNext(olderPosition);
			olderPosition.setPrev(sg);
			olderPosition = sg;

		} else {
			// Empty chain: sg is both head and tail.
			newerPosition = sg;
			olderPosition = sg;
		}
		return sg;

	}

	/**
	 * Returns the cached object without searching when the same time is asked again. This can be
	 * null when the cache was cleared and 0 is requested.
	 */
	@Override
	public GPSPos getPos(long timems) {
		if (getCurrentTimems() == timems) { // Quick complete speed up.
			return currentPosition;
		}
		return getPos(timems, currentPosition);
	}

	/**
	 * Walks from `from` (or from the tail when it is null) toward timems. During the forward walk,
	 * a node counts as an exact or earlier match only if it has a connectPrev. Example: connected
	 * nodes at 1000 and 2000 ms, a start at 1000 and timems 1500: the walk reaches 2000, whose
	 * connectPrev 1000 is not later, so a node is interpolated with ratio (2000-1500)/(2000-1000)
	 * = 0.5.
	 */
	private GPSPos getPos(long timems, GPSPos from) {
		GPSPos r = from;
		GPSPos o;

		// An interpolated current node is not in the chain, so the walk restarts from the stored
		// node after it.
		if (r == null)
			r = newerPosition;
		else if (r.isInterpolated()) // if the current position is
										// interpolated we need to start from the
										// current next
			r = r.getNext();

		if (r != null) {
			if (r.getTimestamp() == timems) {
				if (r.getConnectPrev() != null || r.getConnectNext() != null) {
					return r;
				}
			} else if (r.getTimestamp() < timems) { // We are going toward the
													// next
				o = null;
				// Moves forward along connectNext where it is set, otherwise along next. o
				// remembers the latest earlier node that has a connectPrev and is used as the
				// fallback when nothing later matches.
				while (r.getNext() != null) {
					if (r.getConnectNext() != null) {
						r = r.getConnectNext();
					} else {
						r = r.getNext();
					}
					if (r.getTimestamp() < timems) {
						if (r.getConnectPrev() != null) // Check that a previous
														// position exists
							o = r;
					} else if (r.getTimestamp() == timems && r.getConnectPrev() != null) {
						// We are faking a DB request, we return only if this
						// exact timestamp exists
						return r;
					} else if (r.getTimestamp() > timems) {
						// Interpolates only across a connect link that spans timems. A connectPrev
						// later than timems means the whole span lies after the target, so the
						// walk continues forward.
						if (r.getConnectPrev() != null) {
							if (r.getConnectPrev().getTimestamp() <= timems) {
								GPSPos _pos = interpolateGPSPos(timems, r, r.getConnectPrev());
								_pos.setInterpolated(true);
								_pos.setNext(r);
								_pos.setPrev(r.getConnectPrev());
								return _pos;
							} else
								// The sec before r is after the one we are
								// looking for, so we can skip the attached
								// objects
								continue;
						} else {
							// Without a connect link, the method falls back to the plain prev
							// node.
							if (r.getPrev() != null) {
								if (r.getPrev().getTimestamp() <= timems) {
									GPSPos _pos = interpolateGPSPos(timems, r, r.getPrev());
									_pos.setInterpolated(true);
									return _pos;
								}
							}
						}
					}
				}
				if (o != null)
					return o;
			}
			// di si trova qui vuol dire che siamo nell piu vecchio
			while (r != null) {
				// Backward phase, reached when the start is later than timems or the forward walk
				// matched nothing. The first node at or before timems is returned as is. Otherwise
				// a span back to connectPrev (or, failing that, prev) that reaches timems is
				// interpolated, and the walk steps back along the same link. If no such node
				// exists, the result is null.
				if (r.getTimestamp() <= timems)
					return r;
				else {
					if (r.getConnectPrev() != null) { // riesco a interpolare
						if (r.getConnectPrev().getTimestamp() <= timems) {
							GPSPos _pos = interpolateGPSPos(timems, r, r.getConnectPrev());
							_pos.setInterpolated(true);
							_pos.setNext(r);
							_pos.setPrev(r.getConnectPrev());
							return _pos;
						} else
							// The sec before r is after the one we are looking
							// for, so we can skip the attached objects
							r = r.getConnectPrev();
					} else {
						if (r.getPrev() != null) // devo controllare che r.getPrev != null
							if (r.getPrev().getTimestamp() <= timems) {
								GPSPos _pos = interpolateGPSPos(timems, r, r.getPrev());
								_pos.setInterpolated(true);
								_pos.setNext(r);
								_pos.setPrev(r.getPrev());

								return _pos;
							}
						r = r.getPrev();
					}
				}
			}
		}
		return null;
	}

	/**
	 * Runs the same search as getPos, keyed on the offset getM() instead of time, and leaves the
	 * cache untouched. Unlike getPos, the forward walk never falls back to prev. The backward
	 * phase returns or interpolates only at nodes that have a connectPrev and steps over the
	 * others via prev.
	 */
	@Override
	public IPosition getPositionByDistance(double m) {
		GPSPos r = currentPosition;
		GPSPos o;

		if (r == null)
			r = newerPosition;
		else if (r.isInterpolated()) // if the current position is
										// interpolated we need to start from the
										// current next
			r = r.getNext();

		if (r != null) {
			if (r.getM() == m) {
				if (r.getConnectPrev() != null || r.getConnectNext() != null) {
					return r;
				}
			} else if (r.getM() < m) { // We are going toward the
										// next
				o = null;
				while (r.getNext() != null) {
					if (r.getConnectNext() != null) {
						r = r.getConnectNext();
					} else {
						r = r.getNext();
					}
					if (r.getM() < m) {
						if (r.getConnectPrev() != null) // Check that a previous
														// position exists
							o = r;
					} else if (r.getM() == m && r.getConnectPrev() != null) {
						// We are faking a DB request, we return only if this
						// exact distance exists
						return r;
					} else if (r.getM() > m) {
						if (r.getConnectPrev() != null) {
							if (r.getConnectPrev().getM() <= m) {
								GPSPos _pos = interpolateGPSPosByDistance(m, r, r.getConnectPrev());
								_pos.setInterpolated(true);
								_pos.setNext(r);
								_pos.setPrev(r.getConnectPrev());
								return _pos;
							} else
								// The distance before r is after the one we are
								// looking
								// for, so we can skip the attached objects
								continue;
						}
					}
				}
				if (o != null)
					return o;
			}
			// di si trova qui vuol dire che siamo nell piu vecchio
			while (r != null) {
				if (r.getConnectPrev() != null) { // riesco a interpolare
					if (r.getM() <= m)
						return r;
					else {
						if (r.getConnectPrev().getM() <= m) {
							GPSPos _pos = interpolateGPSPosByDistance(m, r, r.getConnectPrev());
							_pos.setInterpolated(true);
							_pos.setNext(r);
							_pos.setPrev(r.getConnectPrev());
							return _pos;
						} else
							// The distance before r is after the one we are looking
							// for, so we can skip the attached objects
							r = r.getConnectPrev();
					}
				} else {
					r = r.getPrev();
				}
			}
		}
		return null;
	}

	/**
	 * ratio is the weight of _prev: 1 at _prev's time and 0 at next's. Example: prev at 1000 ms
	 * with offset 100, next at 2000 ms with offset 200, and timems 1250 give ratio 0.75 and offset
	 * 125. The searches here always pass a prev strictly older than next, so the divisor is never
	 * zero.
	 */
	@Override
	public GPSPos interpolateGPSPos(long timems, IPosition next, IPosition _prev) {
		double ratio = (double) (next.getTimestamp() - timems) / (next.getTimestamp() - _prev.getTimestamp());
		double offset = ratio * _prev.getM() + (1 - ratio) * next.getM();
		return interpolateGPSPos(ratio, timems, offset, next, _prev);
	}

	/**
	 * Mirrors the time case: the ratio comes from the offsets, and the timestamp is blended and
	 * truncated to a long. Example: offsets 100 and 200 at 1000 and 2000 ms with m 150 give ratio
	 * 0.5 and 1500 ms.
	 */
	private GPSPos interpolateGPSPosByDistance(double m, IPosition _next, IPosition _prev) {
		double ratio = (_next.getM() - m) / (_next.getM() - _prev.getM());
		long timems = (long) ((1 - ratio) * _next.getTimestamp() + ratio * _prev.getTimestamp());
		return interpolateGPSPos(ratio, timems, m, _next, _prev);
	}

	/**
	 * Blends each field linearly with weight ratio on _prev; direction goes through
	 * MathUtils.interpolate_direction. Position neighbours are copied into new unlinked GPSPos
	 * nodes, and anything else is cast to GPSPos, so any other IPosition type throws
	 * ClassCastException. Only the result's own next and prev are set; the neighbours are not
	 * changed.
	 */
	private GPSPos interpolateGPSPos(double ratio, long timems, double m, IPosition _next, IPosition _prev) {
		GPSPos _pos = new GPSPos(timems, ratio * _prev.getLongitude() + (1 - ratio) * _next.getLongitude(),
				ratio * _prev.getLatitude() + (1 - ratio) * _next.getLatitude(),
				ratio * _prev.getSpeed() + (1 - ratio) * _next.getSpeed(),
				MathUtils.interpolate_direction(_next.getDirection(), _prev.getDirection(), ratio),
				ratio * _prev.getHeight() + (1 - ratio) * _next.getHeight(), mapProj,
				ratio * _prev.getM() + (1 - ratio) * _next.getM());
		if (_next instanceof Position)
			_pos.setNext(getGPSPosition((Position) _next));
		else
			_pos.setNext((GPSPos) _next);
		if (_prev instanceof Position)
			_pos.setPrev(getGPSPosition((Position) _prev));
		else
			_pos.setPrev((GPSPos) _prev);
		
		// Speed averages are blended per component only when both neighbours carry one, and both
		// arrays need at least two entries. Otherwise the node keeps the zero array set by its
		// constructor.
		double prevInterSpeed[] = PositionAttachments.getSpeedAvg(_prev);
		double nextSpeed[] = PositionAttachments.getSpeedAvg(_next);
		
		if (prevInterSpeed != null && nextSpeed != null) {
			double speed[] = new double[2];
			for (int j=0; j<2; j++) {
				speed[j] = (1 - ratio) * nextSpeed[j] + ratio * prevInterSpeed[j];
			}
			_pos.setSpeedAvg(speed);
		}
		return _pos;
	}

	private GPSPos getGPSPosition(Position _next) {
		return new GPSPos(_next.getTimestamp(), _next.getLongitude(), _next.getLatitude(), _next.getSpeed(), _next.getDirection(), _next.getHeight(),
				mapProj, _next.getM());
	}

	private GPSPos setCurrentPos(GPSPos currentPosition) {
		this.currentPosition = currentPosition;
		return this.currentPosition;
	}

	@Override
	public GPSPos getCurrentPos() {
		return currentPosition;
	}

	/**
	 * getPos must run before the cache is overwritten, because it searches from the previous
	 * currentPosition.
	 */
	@Override
	public IPosition getCurrentPos(long timems) {
		GPSPos pos = getPos(timems);
		setCurrentTimems(timems);
		setCurrentPos(pos);
		return currentPosition;
	}

	/**
	 * A null filter is rejected with an Error. The same filter can be added twice and then runs
	 * twice.
	 */
	@Override
	public void registerGPSFilter(IGPSFilter filter) {
		if (filter != null) {
			filters.add(filter);
		} else
			throw new Error("Filter doesn't exist");
	}

	/**
	 * Removes only the first matching registration.
	 */
	public void unregisterGPSFilter(IGPSFilter filter) {
		filters.remove(filter);
	}

	@Override
	public long getCurrentTimems() {
		return currentTimems;
	}

	private void setCurrentTimems(long currentTimems) {
		this.currentTimems = currentTimems;
	}

	@Override
	public IMapProj getMapProj() {
		return mapProj;
	}

	@Override
	public IPosition getOlderPosition() {
		return olderPosition;
	}
	
	/**
	 * Removes nodes whose offset exceeds maxDistance, walking back from the tail along connectPrev
	 * or prev. The cached current node is handled first: an interpolated one is only dropped from
	 * the cache, while a stored one is removed from the chain.
	 */
	@Override
	public void removeAfter(int maxDistance) {
		LOG.debug(String.format("Removing positions after %1$d", maxDistance));
		if (currentPosition != null && currentPosition.getM() > maxDistance) {
			if (currentPosition.isInterpolated()) {
				currentPosition = null;
				currentTimems = 0;
			} else
				removePosition(currentPosition);
		}
		GPSPos m = newerPosition;

		while (m != null)
			if (m.getM() > maxDistance)
				m = removePositionAndMovePrev(m);
			else
				m = m.getPrev();
		
		LOG.debug(String.format("Removing positions after %1$d finished", maxDistance));
	}

	/**
	 * The predecessor must be read before removal, because remove() rewires the neighbours.
	 */
	private GPSPos removePositionAndMovePrev(GPSPos m) {
		GPSPos prev = getPreviousPosition(m);
		removePosition(m);
		return prev;
	}

	/**
	 * Keeps head, tail and cache consistent before unlinking: a removed head is replaced by its
	 * connectNext (or next), and a removed tail by its connectPrev (or prev). The count is clamped
	 * at zero.
	 */
	private void removePosition(GPSPos m) {
		GPSPos prev = getPreviousPosition(m);
		GPSPos next = m.getConnectNext() == null ? m.getNext() : m.getConnectNext();
		if (this.olderPosition == m)
			this.olderPosition = next;
		if (this.newerPosition == m)
			this.newerPosition = prev;
		if (this.currentPosition == m) {
			this.currentPosition = null;
			this.currentTimems = 0;
		}

		m.remove();
		this.positionsNumber = this.positionsNumber > 0 ? (this.positionsNumber -1) : 0;
	}

	private GPSPos getPreviousPosition(GPSPos position) {
		return position.getConnectPrev() == null ? position.getPrev(): position.getConnectPrev();
	}

	/**
	 * Unlinks and clears each node reached from the head along next, then drops the filters and
	 * the projection. Afterwards, newCompetitorPos ignores input because mapProj is null.
	 */
	@Override
	public synchronized void clean() {
		cleanChain(olderPosition);
		olderPosition = null;
		newerPosition = null;
		currentPosition = null;
		currentTimems = 0;
		filters = null;
		mapProj = null;
	}

	private void cleanChain(GPSPos pos) {
		while (pos != null) {
			GPSPos next = pos.getNext();
			pos.setNext(null);
			pos.setConnectNext(null);
			
			if (next != null) {
				next.setPrev(null);
				next.setConnectPrev(null);
			}

			pos.clean();
			pos = next;
		}
	}
}
