package events;

/**
 * Posted when another carrier is selected for the crowdsourced layer; carries its index.
 */
public class CarrierChangedEvent {

    public final int carrierIndex;

    public CarrierChangedEvent(int carrierIndex) {
        this.carrierIndex = carrierIndex;
    }
}
