/*
 * Supplies every settings subclass with fixed footer column widths, the footer logo read from the
 * classpath and the page margins.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

/**
 * Layout of the footer and the margins of the attachment pages, shared by all settings.
 */
public abstract class BaseConversionSettings extends ConversionSettings {

    private static final String[] FOOTER_COLUMNS_WIDTH = {"85%", "15%"};

    @Override
    public String[] getFooterColumnsWidth() {
        // Hands out a copy, so a caller that edits the array cannot change the widths later
        // conversions see.
        return FOOTER_COLUMNS_WIDTH.clone();
    }

    @Override
    public String getLogoB64String() {
        // Reads and encodes the resource on each call; an IOException becomes an unchecked
        // IllegalStateException.
        try (InputStream logo = BaseConversionSettings.class.getResourceAsStream("/cda2pdf/logo.png")) {
            return Base64.encodeBase64String(IOUtils.toByteArray(logo));
        } catch (IOException e) {
            throw new IllegalStateException("logo not readable", e);
        }
    }

    @Override
    public LayoutParams getLayoutParams() {
        return new LayoutParams(new Margins(40, 60, 60, 10));
    }
}
