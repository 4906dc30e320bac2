// Stand-in for the configuration database's error: the value asked for is not there.
package tv.belsario.config.api;

public class ConfigDBException extends Exception {

    public ConfigDBException(String message) {
        super(message);
    }
}
