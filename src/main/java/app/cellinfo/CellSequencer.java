/*
 * Turns a list of CellSnapshot records into CellSnapshot2 cells and splits them into groups, where
 * each registered cell opens a group that runs until the next registered cell. The constructor
 * stores offset and runs build, which fills cells and groups, sets the counts and compares the
 * group count with offset. groupIndex, the group number of each cell, and orderedIndex, the cell
 * positions re-sorted within each group by radio type, get entries only when the group count
 * equals offset, and orderedIndex also needs keepCells. Callers read all results from the public
 * fields after construction.
 */
package app.cellinfo;

import java.util.ArrayList;
import java.util.List;

public class CellSequencer {
    /**
     * groupCount minus offset; zero is the only value that fills the index lists.
     */
    public int diff;
    public ArrayList<CellSnapshot2> cells = new ArrayList<>();
    public ArrayList<CellGroup> groups = new ArrayList<>();
    public ArrayList<Integer> groupIndex = new ArrayList<>();
    public ArrayList<Integer> orderedIndex = new ArrayList<>();
    public boolean loaded = false;
    /**
     * Stays -1, like cellCount, when build gets null or empty input, so callers can tell nothing
     * was built.
     */
    public int groupCount = -1;
    public int cellCount = -1;
    /**
     * Expected group count supplied by the caller; build compares groupCount against it.
     */
    public int offset;

    /**
     * One group: start is the position of the registered cell that opens it, and type, mcc and mnc
     * are copied from that cell; primary is true for every group build creates, since only
     * registered cells create groups.
     */
    public class CellGroup {
        public int start;
        public boolean primary;
        public int type;
        public int mcc;
        public int mnc;
        public boolean cdma;

        CellGroup(int start, boolean primary, int type, int mcc, int mnc) {
            this.start = start;
            this.primary = primary;
            this.type = type;
            this.mcc = mcc;
            this.mnc = mnc;
            // Radio type 3 is the CDMA code set by CellSnapshot2.detectRadioType.
            this.cdma = type == 3;
        }
    }

    public CellSequencer(List<CellSnapshot> snapshots, int offset, boolean keepCells, int mode) {
        this.offset = offset;
        build(snapshots, keepCells, mode);
    }

    private void build(List<CellSnapshot> snapshots, boolean keepCells, int mode) {
        boolean balanced;
        // Returning here leaves loaded false and both counts at -1.
        if (snapshots == null || snapshots.size() == 0) {
            return;
        }
        this.loaded = true;
        int position = 0;
        if (keepCells) {
            this.cells = new ArrayList<>();
        }
        this.groups = new ArrayList<>();
        for (CellSnapshot cellSnapshot : snapshots) {
            // mode selects what CellSnapshot2 reads: 0 identity and signal, 1 identity only, 2
            // signal only.
            CellSnapshot2 cell = new CellSnapshot2(cellSnapshot, mode);
            boolean registered = cell.registered;
            if (registered) {
                // Unregistered cells belong to the group before them, or to the first group if
                // they come before any registered cell.
                this.groups.add(new CellGroup(position, registered, cell.radioType, cell.mcc, cell.mnc));
            }
            ArrayList<CellSnapshot2> cellList = this.cells;
            if (cellList != null) {
                cellList.add(cell);
            }
            position++;
        }
        this.groupCount = this.groups.size();
        this.cellCount = snapshots.size();
        // Example: three registered cells with offset 3 give 0 and build the index lists; with any
        // other offset groupIndex stays an empty list.
        int difference = this.groupCount - this.offset;
        this.diff = difference;
        if (difference == 0) {
            balanced = true;
        } else {
            balanced = false;
        }
        if (balanced) {
            this.groupIndex = buildGroupIndex(balanced);
            if (keepCells) {
                this.orderedIndex = buildOrder(true, this.groups, this.cells);
            }
        } else if (difference > 0) {
            this.groupIndex = buildGroupIndex(balanced);
        }
    }

    /**
     * Walks cell positions once, bumping the group number each time a position reaches the next
     * group's start; after the last group nextStart becomes cellCount so that group runs to the
     * end. Example: groups starting at 0 and 3 over 5 cells give [0,0,0,1,1]. With enabled false
     * it returns an empty list.
     */
    private ArrayList<Integer> buildGroupIndex(boolean enabled) {
        int nextStart;
        ArrayList<Integer> indices = new ArrayList<>();
        if (enabled) {
            // With fewer than two groups there is no second start, so every cell gets group 0.
            if (this.groups.size() - 1 > 0) {
                nextStart = this.groups.get(1).start;
            } else {
                nextStart = this.cellCount;
            }
            int group = 0;
            for (int i = 0; i < this.cellCount; i++) {
                if (i >= nextStart) {
                    group++;
                    if (group < this.groups.size() - 1) {
                        nextStart = this.groups.get(group + 1).start;
                    } else {
                        nextStart = this.cellCount;
                    }
                }
                indices.add(Integer.valueOf(group));
            }
        }
        return indices;
    }

    // Puts each group's registered cell first, then its other cells sorted by radio type.
    private ArrayList<Integer> buildOrder(boolean enabled, ArrayList<CellGroup> groupList, ArrayList<CellSnapshot2> cellList) {
        // Each group ends at the next group's start; the last group runs to cellCount.
        // position carries over between groups, so no cell is visited twice.
        int end;
        // Example: one type-2 group starting at 0 over cells LTE (0, registered), GSM (1), LTE (2)
        // yields [0, 2, 1]: the start, then LTE cells, then GSM cells.
        ArrayList<Integer> order = new ArrayList<>();
        if (enabled) {
            int position = 0;
            for (int g = 0; g < groupList.size(); g++) {
                ArrayList wcdmaCells = new ArrayList();
                ArrayList lteCells = new ArrayList();
                ArrayList gsmCells = new ArrayList();
                ArrayList cdmaCells = new ArrayList();
                ArrayList typeFourCells = new ArrayList();
                ArrayList otherCells = new ArrayList();
                CellGroup cellGroup = groupList.get(g);
                if (g < groupList.size() - 1) {
                    end = groupList.get(g + 1).start;
                } else {
                    end = this.cellCount;
                }
                order.add(Integer.valueOf(cellGroup.start));
                while (position < end) {
                    // The group's own start was already added at the head of its run, so it is
                    // skipped here.
                    if (position == cellGroup.start) {
                        position++;
                    } else {
                        // Codes follow detectRadioType: 0 GSM, 1 WCDMA, 2 LTE, 3 CDMA; 4 has its
                        // own list and 5 and 6 go to otherCells.
                        int radioType = cellList.get(position).radioType;
                        if (radioType != 0) {
                            if (radioType != 1) {
                                if (radioType != 2) {
                                    if (radioType != 3) {
                                        if (radioType != 4) {
                                            if (radioType != 6) {
                                                otherCells.add(Integer.valueOf(position));
                                            } else {
                                                otherCells.add(Integer.valueOf(position));
                                            }
                                        } else {
                                            typeFourCells.add(Integer.valueOf(position));
                                        }
                                    } else {
                                        cdmaCells.add(Integer.valueOf(position));
                                    }
                                } else {
                                    lteCells.add(Integer.valueOf(position));
                                }
                            } else {
                                wcdmaCells.add(Integer.valueOf(position));
                            }
                        } else {
                            gsmCells.add(Integer.valueOf(position));
                        }
                        position++;
                    }
                }
                // The appended buckets depend on the group's own type: a type 1 group leaves out
                // LTE and type-4 cells, a type 0 group keeps only GSM, CDMA and other cells, and a
                // group of type 5 or 6 adds nothing beyond its start position.
                int groupType = cellGroup.type;
                if (groupType == 2) {
                    order.addAll(lteCells);
                    order.addAll(typeFourCells);
                    order.addAll(wcdmaCells);
                    order.addAll(gsmCells);
                    order.addAll(cdmaCells);
                    order.addAll(otherCells);
                } else if (groupType == 1) {
                    order.addAll(wcdmaCells);
                    order.addAll(gsmCells);
                    order.addAll(cdmaCells);
                    order.addAll(otherCells);
                } else if (groupType == 0) {
                    order.addAll(gsmCells);
                    order.addAll(cdmaCells);
                    order.addAll(otherCells);
                } else if (groupType == 3) {
                    order.addAll(cdmaCells);
                    order.addAll(lteCells);
                    order.addAll(typeFourCells);
                    order.addAll(wcdmaCells);
                    order.addAll(gsmCells);
                    order.addAll(otherCells);
                } else if (groupType == 4) {
                    order.addAll(typeFourCells);
                    order.addAll(lteCells);
                    order.addAll(wcdmaCells);
                    order.addAll(gsmCells);
                    order.addAll(cdmaCells);
                    order.addAll(otherCells);
                }
                while (order.size() > end) {
                    order.remove(order.size() - 1);
                }
            }
        }
        return order;
    }
}
