/*
 * Renders a signature marker as a QR code of the options' text, scaled to the requested size and
 * returned as a Base64 PNG string. render casts its argument to SignatureMarkerOptions, so any
 * other type fails with ClassCastException. encodePngBase64 calls renderQrImage and writes its
 * image as PNG. Checked failures leave as CDA2PDFException 9003 or 9004 through Lombok's
 * SneakyThrows.
 */
package unnamed;

import at.gv.elga.cda2pdflib.addon.CDA2PDFException;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import lombok.SneakyThrows;

import org.apache.commons.codec.binary.Base64;

public final class SignatureMarkerRenderer
implements MarkerRenderer {

	private static final Map<EncodeHintType, Object> encodeHints = new HashMap<>();

	static {
		// A margin of 0 drops the QR quiet zone so the code fills the image; the map is shared by
		// every call and only read after class setup.
		encodeHints.put(EncodeHintType.MARGIN, 0);
	}
	
	@SneakyThrows
	private String encodePngBase64(SignatureMarkerOptions markerOptions) {
		final BufferedImage image = renderQrImage(markerOptions);
		try {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ImageIO.write(image, "png", baos);
			byte[] imageData = baos.toByteArray();
			return Base64.encodeBase64String(imageData);
		} catch (IOException e) {
			throw new CDA2PDFException(9003, "Failed to write marker [message: " + e.getMessage() + "]", e);
		}
	}
	
	@SneakyThrows
	private BufferedImage renderQrImage(final SignatureMarkerOptions markerOptions) {
		try {
			final String text = markerOptions.text;
			// The 210 by 210 request fixes only the source matrix; the final size comes from the
			// options.
			final BitMatrix encoded = new MultiFormatWriter().encode(
				text,
				BarcodeFormat.QR_CODE,
				210,
				210,
				encodeHints);
			
			final BufferedImage bufferedImage = MatrixToImageWriter.toBufferedImage(encoded);
			final int width = markerOptions.width;
			final int height = markerOptions.height;
			final Image resizedImage = bufferedImage.getScaledInstance(
					centimetersToPoints(width),
					centimetersToPoints(height),
					BufferedImage.SCALE_DEFAULT);
			// Point values are used as pixel counts, so 5 cm wide by 3 cm high gives 142 by 85
			// pixels; unequal sides stretch the square code.
			final BufferedImage markerImage = new BufferedImage(
					centimetersToPoints(width),
					centimetersToPoints(height),
					BufferedImage.TYPE_INT_RGB);
			// Drawing the scaled copy onto a new RGB image yields a concrete BufferedImage that
			// ImageIO can write.
			markerImage.getGraphics().drawImage(resizedImage, 0, 0, null);
			return markerImage;
		} catch (WriterException e) {
			throw new CDA2PDFException(9004, "Marker generation failed [message: " + e.getMessage() + "]", e);
		}
	}

	/**
	 * Converts centimetres to points (72 / 2.54 per centimetre) and rounds. For example, 5 gives
	 * round(141.73) = 142.
	 */
	private static int centimetersToPoints(int centimeters) {
		return (int) Math.round(centimeters * 28.346456692913385);
	}

	@Override
	public final String render(Object markerOptions) {
		return this.encodePngBase64((SignatureMarkerOptions) markerOptions);
	}
}
