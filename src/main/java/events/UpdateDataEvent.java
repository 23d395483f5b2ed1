package events;

/**
 * Posted when new data is ready for one page of the main screen; the int names that page.
 */
public class UpdateDataEvent {

    private final int page;

    public UpdateDataEvent(int page) {
        this.page = page;
    }

    public boolean appliesTo(int page) {
        return this.page == page;
    }
}
