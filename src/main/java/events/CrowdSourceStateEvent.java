package events;

/**
 * The state of the crowdsourced map layer; 0 shows it.
 */
public class CrowdSourceStateEvent {

    public int state;
}
