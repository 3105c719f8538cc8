/*
 * Builds jj2000's decoding chain by hand: it reads the file format and main header, then stacks
 * bitstream reading, entropy decoding, ROI descaling, dequantisation, inverse wavelet and inverse
 * component transform, plus colour-box mappers for JP2 files. toBitmap pulls every tile through
 * that chain into one ARGB array.
 */
package telbedor.aeol.org.autoescuelasaeol.plugins.dnie.jpeg2k;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;

import colorspace.ColorSpace;
import colorspace.ColorSpaceException;
import icc.ICCProfileException;
import jj2000.j2k.codestream.HeaderInfo;
import jj2000.j2k.codestream.reader.BitstreamReaderAgent;
import jj2000.j2k.codestream.reader.HeaderDecoder;
import jj2000.j2k.decoder.DecoderSpecs;
import jj2000.j2k.fileformat.reader.FileFormatReader;
import jj2000.j2k.image.BlkImgDataSrc;
import jj2000.j2k.image.Coord;
import jj2000.j2k.image.DataBlkInt;
import jj2000.j2k.image.ImgDataConverter;
import jj2000.j2k.image.invcomptransf.InvCompTransf;
import jj2000.j2k.util.ISRandomAccessIO;
import jj2000.j2k.util.ParameterList;
import jj2000.j2k.wavelet.synthesis.InverseWT;

/**
 * Decodes a JPEG 2000 image, a JP2 file or a raw codestream, grey or colour, to a Bitmap through
 * jj2000's decoding pipeline (its AWT-bound Decoder is not used).
 */
public class J2kStreamDecoder {
    /**
     * Flat name and value pairs, 11 in all, read two at a time.
     */
    private static final String[] DEFAULTS = {"rate", "-1", "nbytes", "-1", "parsing", "on", "ncb_quit", "-1",
            "l_quit", "-1", "m_quit", "-1", "poc_quit", "off", "comp_transf", "on", "Cer", "on", "Cverber", "off",
            "nocolorspace", "off"};

    public Bitmap decode(InputStream stream) throws IOException, ColorSpaceException, ICCProfileException {
        ParameterList defaults = new ParameterList();
        for (int i = 0; i < DEFAULTS.length; i += 2) {
            defaults.put(DEFAULTS[i], DEFAULTS[i + 1]);
        }
        // pl holds nothing itself, so each lookup falls through to these defaults.
        ParameterList pl = new ParameterList(defaults);

        ISRandomAccessIO in = new ISRandomAccessIO(stream);
        FileFormatReader ff = new FileFormatReader(in);
        ff.readFileFormat();
        if (ff.JP2FFUsed) {
            // A JP2 file wraps the codestream in boxes, so reading restarts at the first
            // codestream's offset.
            in.seek(ff.getFirstCodeStreamPos());
        }
        HeaderInfo hi = new HeaderInfo();
        HeaderDecoder hd = new HeaderDecoder(in, pl, hi);
        DecoderSpecs decSpec = hd.getDecoderSpecs();
        // Per-component original bit depths, which the dequantizer and the component transform
        // both take.
        int[] depth = new int[hd.getNumComps()];
        for (int c = 0; c < depth.length; c++) {
            depth[c] = hd.getOriginalBitDepth(c);
        }
        BitstreamReaderAgent breader = BitstreamReaderAgent.createInstance(in, hd, pl, decSpec, false, hi);
        InverseWT invWT = InverseWT.createInstance(hd.createDequantizer(
                hd.createROIDeScaler(hd.createEntropyDecoder(breader, pl), pl, decSpec), depth, decSpec), decSpec);
        // Synthesises at the resolution level the bitstream reader decodes.
        invWT.setImgResLevel(breader.getImgRes());
        BlkImgDataSrc image = new InvCompTransf(new ImgDataConverter(invWT, 0), decSpec, depth, pl);
        if (ff.JP2FFUsed) {
            // Reads the JP2 colour boxes that the four mappers around it then apply.
            ColorSpace csMap = new ColorSpace(in, hd, pl);
            image = hd.createColorSpaceMapper(hd.createPalettizedColorSpaceMapper(
                    hd.createResampler(hd.createChannelDefinitionMapper(image, csMap), csMap), csMap), csMap);
        }
        return toBitmap(image);
    }

    // Grey images fill red, green and blue from their one component; colour ones take the first three.
    private Bitmap toBitmap(BlkImgDataSrc image) {
        int width = image.getImgWidth();
        int height = image.getImgHeight();
        int[] argb = new int[width * height];
        int comps = Math.min(image.getNumComps(), 3);
        Coord tiles = image.getNumTiles(null);
        for (int ty = 0; ty < tiles.y; ty++) {
            for (int tx = 0; tx < tiles.x; tx++) {
                image.setTile(tx, ty);
                int tile = image.getTileIdx();
                // Tile offset on component 0's grid from the image origin: image ULX 3 with
                // subsampling 2 gives ceil(1.5) = 2, so component ULX 2 maps to column 0.
                int offX = image.getCompULX(0) - (int) Math.ceil(image.getImgULX() / (double) image.getCompSubsX(0));
                int offY = image.getCompULY(0) - (int) Math.ceil(image.getImgULY() / (double) image.getCompSubsY(0));
                for (int comp = 0; comp < comps; comp++) {
                    // A grey component is decoded once and fills red, green and blue together.
                    int channel = comps == 1 ? 0x010101 : 1 << (16 - 8 * comp);
                    int bits = image.getNomRangeBits(comp);
                    int fixedPoint = image.getFixedPoint(comp);
                    DataBlkInt block = new DataBlkInt(0, 0, image.getTileCompWidth(tile, comp), image.getTileCompHeight(tile, comp));
                    // Loops until the block's data is final rather than a progressive partial
                    // result.
                    do {
                        block = (DataBlkInt) image.getInternCompData(block, comp);
                    } while (block.progressive);
                    for (int y = 0; y < block.h; y++) {
                        for (int x = 0; x < block.w; x++) {
                            // Samples are signed around zero in fixed point: with 8 bits and no
                            // fraction bits, -28 becomes 100.
                            int value = (block.data[block.offset + y * block.scanw + x] >> fixedPoint) + (1 << (bits - 1));
                            // Clamps to the nominal range, e.g. 300 becomes 255 at 8 bits.
                            value = Math.max(0, Math.min((1 << bits) - 1, value));
                            // Rescales to 8 bits: 12-bit 4095 shifts to 255, and 5-bit 31 to 248.
                            value = bits > 8 ? value >> (bits - 8) : value << (8 - bits);
                            // OR keeps the other components' bytes and forces full alpha; grey 100
                            // times 0x010101 gives 0x646464.
                            argb[(offY + y) * width + offX + x] |= 0xFF000000 | value * channel;
                        }
                    }
                }
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }
}
