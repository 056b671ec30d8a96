package com.brilabex.utils;

import com.mortennobel.imagescaling.ResampleOp;
import com.brilabex.common.utils.Base64Decoder;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;

/**
 * Utility class for performing operations like resize, crop on images
 */
@BrilabexExtensionApiClass(since={6,6}, canInstantiate = true)
public final class ImageUtilities {

	private static final Logger LOGGER = LogUtilities.getInstance().getApplicationLogger(ImageUtilities.class);
	
	private static final String DEFAULT_IMG_OUTPUT_FORMAT = "png";
	private static final String IMG_FORMAT_TYPE_GIF = "gif";
	private static final int INIT_IMG_BUFFER_SIZE = 32*1024;
	
	// Max preview resolution
	private static final int MAX_PREVIEW_SIZE_WIDTH = 1800;
	private static final int MAX_PREVIEW_SIZE_HEIGHT = 1800;
	
	private ImageUtilities() {}
		
	@BrilabexExtensionApiMethod(since={6,6})
	public static byte[] resizeImage(byte[] imageData, int width, int height) throws Exception {

		// Read from the image data
		BufferedImage bufImage = ImageIO.read(new ByteArrayInputStream(imageData));
		// Scales to exactly width x height, so the aspect ratio is not kept. The result is always
		// re-encoded as PNG.
		ResampleOp resampleOp = new ResampleOp(width, height);
		BufferedImage rescaledImage = resampleOp.filter(bufImage, null);
		
		return getPngImageData(rescaledImage);
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	public static byte[] cropImage(byte[] imageData, int x, int y, int cropWidth, int cropHeight) throws Exception {

		// Read from the image data
		BufferedImage bufImage = ImageIO.read(new ByteArrayInputStream(imageData));
		// getSubimage throws RasterFormatException when the region does not lie fully inside the
		// image.
		BufferedImage croppedImage = bufImage.getSubimage(x, y, cropWidth, cropHeight);
		return getPngImageData(croppedImage);
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	public static byte[] cropAndResizeImage(byte[] imageData, int x, int y, int cropWidth, int cropHeight, int width, int height) throws Exception {

		// Read from the image data
		BufferedImage bufImage = ImageIO.read(new ByteArrayInputStream(imageData));
		// The crop happens first, so x, y, cropWidth and cropHeight refer to the source image. The
		// resize then applies only to the cropped region.
		BufferedImage croppedImage = bufImage.getSubimage(x, y, cropWidth, cropHeight);
		
		ResampleOp resampleOp = new ResampleOp(width, height);
		BufferedImage rescaledImage = resampleOp.filter(croppedImage, null);
		return getPngImageData(rescaledImage);
	}
	
	/**
	 * Utility method to convert the image data into PNG.
	 *  
	 * @param imageData
	 * @return Converted image data in PNG format as byte array
	 * 
	 * @throws Exception If there is any error while formatting the image
	 */
	@BrilabexExtensionApiMethod(since={7,4})
	public static byte[] formatImage(byte[] imageData) throws Exception {

		// ImageIO.read decodes only the first frame, so re-encoding an animated GIF would drop its
		// animation. Such data is returned byte for byte.
		if( isAnimatedGif(imageData) ) {
		
			// Do not format the animated GIF, leave as-is.
			return imageData;
		}
		
		try(InputStream inputStream = new ByteArrayInputStream(imageData)) {
			
			BufferedImage bufImage = ImageIO.read(inputStream);			
			return getPngImageData(bufImage);
		}
	}
	
	/**
	 * Utility method to convert the image data into the format of the specified MIME type.
	 *  
	 * @param imageData
	 * @param mimeType
	 * @return Converted image data in the specified format type as byte array, or PNG if no writer exists for it
	 * 
	 * @throws Exception If there is any error while formatting the image
	 */
	@BrilabexExtensionApiMethod(since={8,4})
	public static byte[] formatImage(byte[] imageData, String mimeType) throws Exception {
		
		if( isAnimatedGif(imageData) ) {
			
			// Do not format the animated GIF, leave as-is.
			return imageData;
		}
		
		BufferedImage bufImage = ImageIO.read(new ByteArrayInputStream(imageData));
		try( ByteArrayOutputStream baos = new ByteArrayOutputStream(INIT_IMG_BUFFER_SIZE);
		     ImageOutputStream ios = ImageIO.createImageOutputStream(baos) ) { 
			
			// Get the writer
			ImageWriter writer = null;
			// Only the first writer registered for the MIME type is used. An unknown type falls
			// back to PNG, written straight to baos.
			Iterator<ImageWriter> iterator = ImageIO.getImageWritersByMIMEType(mimeType);
			if( iterator.hasNext() ) {		
				writer = iterator.next();
			}
		    
			if ( null != writer ) {
				writer.setOutput(ios);
				writer.write(bufImage);
				// The image output stream buffers its data. It must be flushed before
				// baos.toByteArray(), or the result can be short.
				ios.flush();	
			}
			// Otherwise force the PNG format
			else {
				ImageIO.write(bufImage, DEFAULT_IMG_OUTPUT_FORMAT, baos);
			}
			
			return baos.toByteArray();	
		} 
	}
	
	private static byte[] getPngImageData(BufferedImage bufImage) throws IOException {
		
		try(ByteArrayOutputStream baos = new ByteArrayOutputStream(INIT_IMG_BUFFER_SIZE)) {
			ImageIO.write(bufImage, DEFAULT_IMG_OUTPUT_FORMAT, baos);
			return baos.toByteArray();
			
		}
	}
	
	/**
	 * Utility method to detect whether the supplied image is animated (Gif).
	 * 
	 * @param imageData
	 * @return True if the supplied image is animated Gif, False otherwise
	 */
	private static boolean isAnimatedGif(byte[] imageData) throws IOException { 
		
		// Logs -1 for null so that it can be told apart from an empty array.
		LOGGER.trace("imageData.length[{}]", (null != imageData ? imageData.length : -1) ); // NOSONAR - 0 can be false positive for size.
		
		boolean isAnimatedGif = false; 
		// Null or empty data counts as not animated, so the callers go on to ImageIO.read with it.
		if( ArrayUtils.isNotEmpty(imageData) ) {
			
			// Read the image.
			try (ImageInputStream imageStream = ImageIO.createImageInputStream(new ByteArrayInputStream(imageData));) {  
				
				// Various common readers, including GifImageReader.
				final Iterator<ImageReader> iter = ImageIO.getImageReaders(imageStream);  
				if( iter.hasNext() ) {
		        	
				   final ImageReader reader = iter.next();
				   // Only the first reader that matches the stream is checked.
				   if( isGifReader(reader) ) {
					   
					   // More than one frame means the GIF is animated.
					   reader.setInput(imageStream, false);  
				       isAnimatedGif = ( 1 < reader.getNumImages(true) );
				   }
				}
			}
		}
		else {
			LOGGER.debug("Empty image data!");
		}
		
		// Log the findings.
		LOGGER.trace("isAnimatedGif[{}]", isAnimatedGif);
		
		return isAnimatedGif;
	}
	
	/**
	 * Utility method to detect whether the supplied reader is Image Gif type.
	 * 
	 * @param reader
	 * @return True if the supplied reader is Image Gif type, False otherwise
	 */
	private static boolean isGifReader(ImageReader reader) {
		
		boolean isGifReader = false;
		
		Iterator<ImageReader> iter = ImageIO.getImageReadersByFormatName(IMG_FORMAT_TYPE_GIF); // "gif" is the format name for Gif images.
		while( iter.hasNext() ) {
			
			// Matches when the reader's class is the same as, or a subclass of, a registered GIF
			// reader class.
			if( iter.next().getClass().isAssignableFrom(reader.getClass()) ) {
				
				isGifReader = true;
				break;
			}
		}

		LOGGER.trace("reader[{}], isGifReader[{}]", reader.getClass().getName(), isGifReader);
		
		return isGifReader;
	}
	
	/**
	 * Utility method to convert the base64 encoded image data into PNG and scale the resolution.
	 * 
	 * @param rawContent
	 * @return Converted and scaled image data as byte array
	 */
	public static byte[] convertAndScaleImage(final String rawContent) throws Exception{
		
		byte[] content = new byte[0];
		
		// Null or empty input yields an empty array rather than an exception.
		if(StringUtilities.isNonEmpty(rawContent)) {
			try {
				final Base64Decoder decoder = new Base64Decoder(rawContent);
				final byte[] unscaledContent = decoder.processBytes();
				// Avatars are forced to 48x48 whatever their aspect ratio. Any decode or resize
				// failure is rethrown with only its message, without the original exception
				// attached.
				content = resizeImage(unscaledContent, 48, 48);
			}
			catch (Exception ex) {
				throw new Exception("Unable to decode avatar content: " + ex.getMessage());
			}
		}
		
		return content;
	}
	
	/**
	 * Utility method to resize the image if it is larger than the max resolution supplied and converts it into
	 * PNG format
	 * 
	 * @param imageData
	 * @param width
	 * @param height
	 * @return byte array of the resized since or the original image
	 */
	private static byte[] resizeImageOnlyIfNeeded(byte[] imageData, int width, int height) throws Exception{

		BufferedImage bufImage = ImageIO.read(new ByteArrayInputStream(imageData));
		
		ResampleOp resampleOp = null;
		
		final int srcWidth = bufImage.getWidth();
		final int srcHeight = bufImage.getHeight();	
		
		// Image is already below max resolution
		if(srcWidth <= width && srcHeight <= height) {			
			// An image within bounds keeps its size, but it is still resampled and re-encoded as
			// PNG.
			resampleOp = new ResampleOp(srcWidth, srcHeight);
		}
		// Resize the image
		else {
			// Using the smaller ratio keeps the aspect ratio and fits both bounds. For example,
			// 3600x1200 within 1800x1800 gives ratios 0.5 and 1.5, so the result is 1800x600. The
			// int casts truncate.
			final double widthRatio = (double) width / (double) srcWidth;
			final double heightRatio = (double) height / (double) srcHeight;
			final double ratio = Double.min(widthRatio, heightRatio);
			
			// Set the new width
			final int destWidth = (int) (srcWidth * ratio);
			
			// Set the new height
			final int destHeight = (int) (srcHeight * ratio);
			
			// Create resampleOp with the new dimensions based on required resolution and the actual image aspect ratio
			resampleOp = new ResampleOp(destWidth, destHeight);
		}
		
		BufferedImage rescaledImage = resampleOp.filter(bufImage, null);
		
		try(ByteArrayOutputStream baos = new ByteArrayOutputStream(INIT_IMG_BUFFER_SIZE)) {
			
			ImageIO.write(rescaledImage, DEFAULT_IMG_OUTPUT_FORMAT, baos);
			return baos.toByteArray();
		}
	}
	
	/**
	 * Utility method to resize a raw preview image if it is larger than the max allowed resolution.
	 * 
	 * @param rawPreview - Base64 encoded string representation of the preview image.
	 * 
	 * @return the resized preview image data
	 * @throws Exception if there is an error decoding the raw image
	 */
	public static byte[] resizeRawPreviewImageOnlyIfNeeded(final String rawPreview) throws Exception {
		
		byte[] preview = new byte[0];
		
		if(StringUtilities.isNonEmpty(rawPreview)) {
			try {
				final Base64Decoder decoder = new Base64Decoder(rawPreview);
				final byte[] unscaledContent = decoder.processBytes();
				// Previews are bounded to 1800x1800. Smaller images keep their size but are still
				// converted to PNG.
				preview = resizeImageOnlyIfNeeded(unscaledContent, MAX_PREVIEW_SIZE_WIDTH, MAX_PREVIEW_SIZE_HEIGHT);
			}
			catch (Exception ex) {
				throw new Exception("Unable to decode preview content: " + ex.getMessage());
			}
		}
		
		return preview;
	}
}
