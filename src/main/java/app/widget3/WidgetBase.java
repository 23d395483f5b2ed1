package app.widget3;

/**
 * A home-screen widget's stored configuration, keyed by its app widget id. WidgetManager keeps the
 * list of them and renders each by its concrete type.
 */
public abstract class WidgetBase {

    public int widgetId;
}
