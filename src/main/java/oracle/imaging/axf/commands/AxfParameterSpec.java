package oracle.imaging.axf.commands;

/**
 * Describes a parameter a command takes. The commands here declare none.
 */
public class AxfParameterSpec {
}
