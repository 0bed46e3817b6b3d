package ashy.earl.magicshell.clientapi;

/**
 * Placeholder for the "service" module. Nothing calls it; SerialManagerModule.get() locks on its
 * class.
 */
public class ServiceMangerModule {
}
