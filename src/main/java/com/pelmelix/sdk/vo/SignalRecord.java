/*
 * Value record of signal statistics, scores, timestamps and byte counts, compared by value over
 * every field except signalAverage and recordTime. equals checks the remaining eighteen fields
 * with !=, and hashCode folds those same eighteen in the same order using the usual multiplier of
 * 31, so records that are equal hash alike.
 */
package com.pelmelix.sdk.vo;

public class SignalRecord {
   public float signalAverage = 0f;
   public long recordTime = 0;
   public float signalPeak = 0f;
   public int cellCount = 0;
   public float signalDeviation = 0f;
   public int levelCount = 0;
   public float scoreA = 0f;
   public float scoreB = 0f;
    public float scoreC = 0f;
	public long startTime = 0;
	public long endTime = 0;
	public long durationMillis = 0;
	public long lastSeenTime = 0;
	public long firstSeenTime = -1;
	public long lastUpdateTime = -1;
	public long lastSampleTime = -1;
	public long lastEventTime = -1;
	public long lastReportTime = -1;
	public long totalBytes = 0;
	public long bytesCount = 0;
    
    // signalAverage and recordTime are not part of the comparison
    @Override
    public boolean equals (Object obj){
    	if (obj == this)
            return true;

        // instanceof is false for null, so equals(null) returns false.
        if (!(obj instanceof SignalRecord)) {
            return false;
        }
        SignalRecord comp = (SignalRecord)obj;
        
        // Because NaN != NaN, a record holding NaN in any compared float field equals only itself.
        if (signalPeak != comp.signalPeak ||
        	cellCount != comp.cellCount ||
        	signalDeviation != comp.signalDeviation ||
        	levelCount != comp.levelCount ||
        	scoreA != comp.scoreA ||
        	scoreB != comp.scoreB ||
        	scoreC != comp.scoreC ||
        	startTime != comp.startTime ||
        	endTime != comp.endTime ||
        	durationMillis != comp.durationMillis ||
        	lastSeenTime != comp.lastSeenTime ||
        	firstSeenTime != comp.firstSeenTime ||
        	lastUpdateTime != comp.lastUpdateTime ||
        	lastSampleTime != comp.lastSampleTime ||
        	lastEventTime != comp.lastEventTime ||
        	lastReportTime != comp.lastReportTime ||
        	totalBytes != comp.totalBytes ||
        	bytesCount != comp.bytesCount){
        	
        		return false;
        	}
        
		return true;
    	
    }

    // Hashes the same fields that equals compares.
    @Override
    public int hashCode() {
        int h = floatHash(signalPeak);
        h = 31 * h + cellCount;
        h = 31 * h + floatHash(signalDeviation);
        h = 31 * h + levelCount;
        h = 31 * h + floatHash(scoreA);
        h = 31 * h + floatHash(scoreB);
        h = 31 * h + floatHash(scoreC);
        h = 31 * h + longHash(startTime);
        h = 31 * h + longHash(endTime);
        h = 31 * h + longHash(durationMillis);
        h = 31 * h + longHash(lastSeenTime);
        h = 31 * h + longHash(firstSeenTime);
        h = 31 * h + longHash(lastUpdateTime);
        h = 31 * h + longHash(lastSampleTime);
        h = 31 * h + longHash(lastEventTime);
        h = 31 * h + longHash(lastReportTime);
        h = 31 * h + longHash(totalBytes);
        h = 31 * h + longHash(bytesCount);
        return h;
    }

    // 0f and -0f are equal under !=, so both hash to 0.
    private static int floatHash(float f) {
        // Without this check, -0f would hash as its bit pattern 0x80000000 instead of 0.
        return f == 0f ? 0 : Float.floatToIntBits(f);
    }

    private static int longHash(long v) {
        // Folds the high 32 bits into the low 32 bits, as Long.hashCode does. For example, -1
        // becomes 0xFFFFFFFF00000000 after the XOR and casts to 0, the same as the hash of 0.
        return (int) (v ^ (v >>> 32));
    }
    

}
