package events;

/**
 * Posted when the view settings of one page of the main screen change; the int names that page.
 */
public class ViewConfigEvent {

    private final int page;

    public ViewConfigEvent(int page) {
        this.page = page;
    }

    public boolean appliesTo(int page) {
        return this.page == page;
    }
}
