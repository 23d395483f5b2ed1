/*
 * Compares an older and a newer CellLog and records, as public flags, which fields differ. An
 * empty log on one side only sets every flag, and two empty logs set none.
 */
package app.cellinfo;

/**
 * Flags telling which fields of a {@link CellLog} changed between an older and a newer one.
 */
public class StateDiff {
	public boolean channelChanged = false;
	public boolean frequencyChanged = false;
	public boolean capabilitiesChanged = false;
	/**
	 * Starts true, so a diff from the no-argument constructor reports only this flag as changed.
	 */
	public boolean ssidChanged = true;

	public StateDiff() {}

	public StateDiff(CellLog oldLog, CellLog newLog) {
		if(newLog.empty) {
			if(!oldLog.empty) {
				this.frequencyChanged = true;
				this.channelChanged = true;
				this.capabilitiesChanged = true;
				this.ssidChanged = true;
			} else {
				this.frequencyChanged = false;
				this.channelChanged = false;
				this.capabilitiesChanged = false;
				this.ssidChanged = false;
			}
		} else {
			if(!oldLog.empty) {
				this.frequencyChanged = (newLog.generation != oldLog.generation);
				this.channelChanged = (newLog.mcc != oldLog.mcc);
				// This must follow the two lines above, since it reuses their results. With the
				// same timestampStart but a new mcc, it is still true.
				this.capabilitiesChanged = (newLog.timestampStart != oldLog.timestampStart
						|| this.frequencyChanged || this.channelChanged);
				this.ssidChanged = (newLog.networkType != oldLog.networkType);
			} else {
				this.frequencyChanged = true;
				this.channelChanged = true;
				this.capabilitiesChanged = true;
				this.ssidChanged = true;
			}
		}
	}
}
