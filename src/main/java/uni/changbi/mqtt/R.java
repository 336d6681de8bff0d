package uni.changbi.mqtt;

/**
 * Resource identifiers.
 */
public final class R {

	private R() {

	}
}
