package events;

/**
 * Asks the cell list to redraw its rows; reset keeps the current signal flag, otherwise
 * showSignal is applied.
 */
public class UpdateCellAdapterViewCompatEvent {

    public boolean reset;
    public boolean showSignal;
}
