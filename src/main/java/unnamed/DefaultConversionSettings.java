/*
 * Concrete settings type that adds nothing, so all of its behaviour comes from
 * BaseConversionSettings.
 */
package unnamed;

public final class DefaultConversionSettings extends BaseConversionSettings {
}
