/*
 * Loads sprite sheets from ".dat" resources into split slots and rebuilds each frame as a complete
 * PNG in memory (signature and IHDR, PLTE, an optional transparency chunk, IDAT, IEND), which
 * Image.createImage then decodes. Sprite slots hold the decoded frames of a split. Decal (layer)
 * slots come from ".frm" resources and describe layers built from frames, nested layers and
 * shapes, plus animation sequences over those layers. Actor slots play one sequence of a decal and
 * move by step offsets over time. All state lives in static parallel arrays indexed by slot;
 * clear_splits calls reset_globals, which also nulls the sprite arrays, so clear_sprites,
 * clear_layers and clear_actors must run after clear_splits and before any load. get_frame leaves
 * its decoded header fields in statics, and add_rawframes and swap_actor_decal read them straight
 * after each call.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheetCache {
	// =====================================================================
	// Section: Globals / Sprite Cache
	// =====================================================================

	private static byte sprite_cap = 0;
	/**
	 * Decoded frame Images per sprite slot, indexed [slot][frame]; an entry stays null when the
	 * frame was not wanted or when it reuses another frame's Image through sprite_framemapping.
	 */
	static Image[][] raw;
	private static boolean[] sprite_inuse;
	/**
	 * Split a sprite's frames came from, or -1 when the slot is unused or its split was released;
	 * remove_decal and swap_actor_decal follow it back to the split.
	 */
	private static byte[] sprite_parent;
	/**
	 * For each frame, the frame whose Image in raw holds its pixels; draw_layer always indexes raw
	 * and sprite_childoffsets through this mapping.
	 */
	private static short[][] sprite_framemapping;
	/**
	 * The frame's own header byte as get_frame left it in split_frame_headerbyte2.
	 */
	private static byte[][] sprite_specialpal;
	/**
	 * Per-frame {x, y} offset of a frame's pixels inside the full sheet rectangle; draw_layer adds
	 * it to the part position.
	 */
	static short[][][] sprite_childoffsets;

	/**
	 * Standard CRC-32 with the reflected polynomial 0xEDB88320, an all-ones start and a final
	 * inversion, as PNG chunks require, over data[offset, offset + length). The 256-entry table is
	 * built on first use and kept until deinitialize_crc32 drops it. PNG CRCs cover the chunk type
	 * and data but not the length field, which is why callers begin four bytes into a chunk, or
	 * twelve into the start chunk, where the 8-byte signature comes first.
	 */
	private static int crc32(byte[] data, int offset, int length) {
		if (!crc_table_created) {
			crc_table = new int[256];
			for (int n = 0; n < 256; n++) {
				int c = n;
				for (int k = 0; k < 8; k++) {
					c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
				}
				crc_table[n] = c;
			}
			crc_table_created = true;
		}
		// A length of zero skips the loop, and ~(-1) makes the result 0.
		int crc = -1;
		while (--length >= 0) {
			crc = crc_table[(crc ^ data[offset++]) & 0xff] ^ (crc >>> 8);
		}
		return ~crc;
	}

	/**
	 * Argument order is dest, src, dest offset, src offset, unlike System.arraycopy. A length of 0
	 * copies all of src, so an empty copy cannot be requested. The returned count lets callers
	 * advance a write position: copying the 33-byte start chunk returns 33.
	 */
	private static int copy_as(byte[] dest, byte[] src, int dest_offset, int src_offset, int length) {
		if (length == 0) {
			length = src.length;
		}
		System.arraycopy(src, src_offset, dest, dest_offset, length);
		return length;
	}

	/**
	 * Writes the int big-endian, the byte order PNG lengths and CRCs use, and returns 4 so callers
	 * can add it to a position.
	 */
	private static int copy_as_int(int value, byte[] dest, int offset) {
		dest[offset] = (byte) (value >>> 24);
		dest[offset + 1] = (byte) (value >> 16);
		dest[offset + 2] = (byte) (value >> 8);
		dest[offset + 3] = (byte) value;
		return 4;
	}

	/**
	 * Frees the 1 KB table; the next crc32 call rebuilds it.
	 */
	private static void deinitialize_crc32() {
		if (crc_table_created) {
			crc_table = null;
			crc_table_created = false;
			System.gc();
		}
	}

	/**
	 * Reads into buffer from offset until length bytes have arrived or the stream ends. A length
	 * of -1 means buffer.length, which callers pass only with offset 0. Any exception is
	 * swallowed, leaving the buffer partly filled.
	 */
	private static void getBytes(DataInputStream dataInputStream, int offset, int length, byte[] buffer) {
		int total = 0;
		if (length == -1) {
			length = buffer.length;
		}
		try {
			int read;
			do {
				read = dataInputStream.read(buffer, offset + total, length - total);
				total += read;
			} while (read != -1 && total < length);
		} catch (Exception e) {
		}
	}

	/**
	 * Lowest unused sprite slot, or -1 when all are taken or clear_sprites has not yet set
	 * sprite_cap above 0.
	 */
	public static int next_free_sprite_slot() {
		for (int i = 0; i < sprite_cap; i++) {
			if (!sprite_inuse[i]) {
				return i;
			}
		}
		return -1;
	}

	public static final int load_split(String name) {
		// The leading "/" makes the path absolute, so the class used for the lookup does not
		// matter.
		InputStream stream = name.getClass().getResourceAsStream("/" + name + ".dat");
		return load_split(stream, true);
	}

	/**
	 * Claims the first free split slot and fills its arrays from the stream. Layout read here: two
	 * bytes whose sum is checked, a version byte that must be 2, entry count plus one, width,
	 * height, palette count plus one, a flag byte, one dropped byte, palette length, one 16-bit
	 * length per palette swap chunk then per frame chunk, one dropped byte, transparent index, one
	 * dropped byte, base palette bytes, then all swap chunks and all frame chunks. Synchronized
	 * because it updates the shared slot tables.
	 */
	private static synchronized int load_split(InputStream stream, boolean cheap) {
		int slot = -1;
		for (int i = 0; i < spritecache_cap; i++) {
			if (!cache_inuse[i]) {
				slot = i;
				cache_inuse[i] = true;
				break;
			}
		}
		// All split slots are in use.
		if (slot == -1) {
			return -1;
		}
		cache_ischeap[slot] = true;
		try {
			DataInputStream dataInputStream = new DataInputStream(stream);
			int palette_bytes = 0;
			int frame_bytes = 0;
			int magic = dataInputStream.readUnsignedByte() + dataInputStream.readUnsignedByte();
			if (magic != 149 && magic != 213 && magic != 261 && magic != 250) {
				return -1;
			}
			if (dataInputStream.readUnsignedByte() != 2) {
				return -1;
			}
			// Entry count and palette count are both stored plus one. Stored values 11 and 3 give
			// 10 entries, 2 swap palettes and 8 frames.
			short entry_count = (short) (dataInputStream.readShort() - 1);
			fullwidths[slot] = dataInputStream.readShort();
			frameHeights[slot] = dataInputStream.readShort();
			fullnum_palettes[slot] = (short) (dataInputStream.readShort() - 1);
			fullnum_frames[slot] = (short) (entry_count - fullnum_palettes[slot]);
			fullheader_flags[slot] = dataInputStream.readByte();
			fullframe_lengths[slot] = new short[fullnum_frames[slot]];
			chunk_lengths[slot] = new short[fullnum_palettes[slot]];
			// Always true here, so every split gets a per-frame cache for computed IDAT CRCs.
			if (cache_ischeap[slot]) {
				fullcrc32s[slot] = new int[fullnum_frames[slot]];
			}
			dataInputStream.readByte();
			// PNG signature followed by an IHDR chunk for an 8-bit indexed image
			fullstartchunk[slot] = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0,
					0, 0, 0, 8, 3, 0, 0, 0, 0, 0, 0, 0};
			// Width goes at byte 16 and height at byte 20, the IHDR width and height fields. The
			// CRC covers bytes 12 to 28 (33 - 4 - 12 = 17: the type plus 13 data bytes) and fills
			// the last four bytes.
			copy_as_int(fullwidths[slot], fullstartchunk[slot], 16);
			copy_as_int(frameHeights[slot], fullstartchunk[slot], 20);
			copy_as_int(crc32(fullstartchunk[slot], 12, fullstartchunk[slot].length - 4 - 12), fullstartchunk[slot],
					fullstartchunk[slot].length - 4);
			short palette_length = dataInputStream.readShort();
			int entries = fullnum_palettes[slot] + fullnum_frames[slot];
			// Two bytes per entry, big-endian, swap palettes first and then frames.
			byte[] lengths = new byte[entries << 1];
			getBytes(dataInputStream, 0, -1, lengths);
			short palette_count = fullnum_palettes[slot];
			for (int i = 0; i < entries; i++) {
				int pos = i << 1;
				// Masked to 0..65535 so lengths above 32767 are not read as negative; they are
				// stored back as shorts, so every reader masks again with & 65535.
				int length = bytes_as_short(lengths[pos], lengths[pos + 1]) & 65535;
				if (i < palette_count) {
					chunk_lengths[slot][i] = (short) length;
					palette_bytes += length;
				} else {
					fullframe_lengths[slot][i - palette_count] = (short) length;
					frame_bytes += length;
				}
			}
			dataInputStream.readByte();
			fulltransparent_index[slot] = dataInputStream.readShort();
			// -1 means no transparency chunk; currently_using then leaves its 13 bytes out of
			// bodyoffset.
			if (fulltransparent_index[slot] != -1) {
				// A 13-byte chunk: data length 1, four type bytes, the single data byte taken from
				// the stored index, and four CRC bytes.
				fulltransparentchunk[slot] = new byte[]{0, 0, 0, 1, 116, 82, 78, 83, (byte) fulltransparent_index[slot], 0, 0, 0, 0};
				// The CRC covers the type and the one data byte: 13 - 4 - 4 = 5 bytes starting at
				// offset 4.
				copy_as_int(crc32(fulltransparentchunk[slot], 4, fulltransparentchunk[slot].length - 4 - 4),
						fulltransparentchunk[slot], fulltransparentchunk[slot].length - 4);
			}
			// The PLTE data is palette_length - 1 bytes, and the buffer adds 4 length bytes, 4
			// type bytes and 4 CRC bytes. A palette_length of 49 gives 48 data bytes (16 RGB
			// entries) in a 60-byte chunk.
			fullstartpalette[slot] = new byte[palette_length + 8 - 1 + 4];
			// One byte is read and dropped before the palette data.
			dataInputStream.readByte();
			copy_as_int(palette_length - 1, fullstartpalette[slot], 0);
			copy_as(fullstartpalette[slot], PLTE_bytes, 4, 0, 0);
			getBytes(dataInputStream, 8, palette_length - 1, fullstartpalette[slot]);
			copy_as_int(crc32(fullstartpalette[slot], 4, fullstartpalette[slot].length - 4 - 4), fullstartpalette[slot],
					fullstartpalette[slot].length - 4);
			// The split starts on the base palette by reference; set_current_palette always
			// installs a new array for a swap, so fullstartpalette itself is never modified.
			current_palette[slot] = fullstartpalette[slot];
			current_palette_id[slot] = 0;
			// Both sizes are the sums taken from the length table, so each getBytes call reads its
			// whole section in one go.
			palette_chunks[slot] = new byte[palette_bytes];
			getBytes(dataInputStream, 0, -1, palette_chunks[slot]);
			frame_chunks[slot] = new byte[frame_bytes];
			getBytes(dataInputStream, 0, -1, frame_chunks[slot]);
			stream.close();
		} catch (Exception e) {
		}
		// The table is freed after loading; get_frame rebuilds it on demand.
		deinitialize_crc32();
		return slot;
	}

	/**
	 * Reads the resource one byte at a time into memory. The path is used exactly as given, with
	 * no "/" added. Returns null if the resource is missing or any read fails, because the
	 * exception is caught.
	 */
	public static byte[] read_from_file(String path) {
		byte[] data = null;
		try {
			InputStream resourceAsStream = path.getClass().getResourceAsStream(path);
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			for (int read = resourceAsStream.read(); read >= 0; read = resourceAsStream.read()) {
				byteArrayOutputStream.write(read);
			}
			data = byteArrayOutputStream.toByteArray();
			byteArrayOutputStream.close();
			resourceAsStream.close();
		} catch (Exception e) {
		}
		return data;
	}

	/**
	 * Out-of-range or unused slots are ignored. Only the sprite's decoded data is dropped; its
	 * parent split stays loaded.
	 */
	public static void remove_sprite(int slot) {
		if (slot < 0 || slot >= sprite_cap || !sprite_inuse[slot]) {
			return;
		}
		sprite_parent[slot] = -1;
		raw[slot] = null;
		sprite_inuse[slot] = false;
		sprite_specialpal[slot] = null;
		sprite_framemapping[slot] = null;
		sprite_childoffsets[slot] = null;
		System.gc();
	}

	/**
	 * Frees all compressed data and header values of a split slot so a later load_split can reuse
	 * it.
	 */
	public static void remove_split(int split) {
		if (split < 0 || split >= spritecache_cap || !cache_inuse[split]) {
			return;
		}
		cache_inuse[split] = false;
		cache_ischeap[split] = false;
		fullstartchunk[split] = null;
		fulltransparentchunk[split] = null;
		palette_chunks[split] = null;
		frame_chunks[split] = null;
		current_palette[split] = null;
		fullstartpalette[split] = null;
		fullcrc32s[split] = null;
		chunk_lengths[split] = null;
		fullframe_lengths[split] = null;
		frameHeights[split] = 0;
		fullwidths[split] = 0;
		fulltransparent_index[split] = 0;
		current_palette_id[split] = 0;
		fullnum_palettes[split] = 0;
		fullnum_frames[split] = 0;
		// Forgets the cached current split so currently_using recomputes bodyoffset and the header
		// lengths for whatever split uses this slot next.
		if (split == current_split) {
			current_split = -1;
		}
		System.gc();
	}

	/**
	 * Allocates 12 empty sprite slots with no parent. Must run after clear_splits, whose
	 * reset_globals nulls these arrays.
	 */
	public static final void clear_sprites(int unused) {
		sprite_cap = 12;
		raw = new Image[sprite_cap][];
		sprite_inuse = new boolean[sprite_cap];
		sprite_parent = new byte[sprite_cap];
		sprite_framemapping = new short[sprite_cap][];
		sprite_specialpal = new byte[sprite_cap][];
		sprite_childoffsets = new short[sprite_cap][][];
		for (int i = 0; i < sprite_cap; i++) {
			sprite_inuse[i] = false;
			sprite_parent[i] = -1;
		}
	}

	/**
	 * Calls reset_globals first, which also throws away every sprite array, then allocates 10
	 * empty split slots.
	 */
	public static final void clear_splits(int unused) {
		spritecache_cap = 10;
		current_split = -1;
		reset_globals();
		fullheader_flags = new byte[spritecache_cap];
		cache_ischeap = new boolean[spritecache_cap];
		cache_inuse = new boolean[spritecache_cap];
		fulltransparentchunk = new byte[spritecache_cap][];
		palette_chunks = new byte[spritecache_cap][];
		frame_chunks = new byte[spritecache_cap][];
		fullstartchunk = new byte[spritecache_cap][];
		fullstartpalette = new byte[spritecache_cap][];
		current_palette = new byte[spritecache_cap][];
		fullwidths = new short[spritecache_cap];
		frameHeights = new short[spritecache_cap];
		fullnum_frames = new short[spritecache_cap];
		fullnum_palettes = new short[spritecache_cap];
		current_palette_id = new short[spritecache_cap];
		fulltransparent_index = new short[spritecache_cap];
		fullcrc32s = new int[spritecache_cap][];
		chunk_lengths = new short[spritecache_cap][];
		fullframe_lengths = new short[spritecache_cap][];
		for (int i = 0; i < spritecache_cap; i++) {
			cache_inuse[i] = false;
			cache_ischeap[i] = false;
		}
	}

	private static boolean test_bit(int bit, int value) {
		// Works on sign-extended bytes too: test_bit(7, (byte) 0x80) shifts -128 right to -1, and
		// -1 & 1 is 1, so it returns true.
		return ((value >> bit) & 1) > 0;
	}

	/**
	 * Decodes frames of a split into a sprite slot. currently_using first makes the split current.
	 * A palette of -1 keeps the current palette, and a null wanted_frames decodes every frame.
	 * Returns false, changing nothing, when the split is not a loaded slot.
	 */
	public static final boolean add_rawframes(int split, int slot, boolean unused, boolean[] wanted_frames, int palette,
			boolean release_split) {
		if (!currently_using(split)) {
			return false;
		}
		sprite_parent[slot] = (byte) split;
		short frame_count = fullnum_frames[split];
		sprite_framemapping[slot] = new short[frame_count];
		sprite_specialpal[slot] = new byte[frame_count];
		sprite_childoffsets[slot] = new short[frame_count][];
		if (palette != -1) {
			set_current_palette(split, palette);
		}
		raw[slot] = new Image[frame_count];
		for (short frame = 0; frame < frame_count; frame++) {
			if (wanted_frames == null || wanted_frames[frame]) {
				// get_frame sets the split_* statics that the next lines read, so they must be
				// read before any other get_frame call.
				raw[slot][frame] = get_frame(split, frame);
				short mapped = frame;
				sprite_childoffsets[slot][frame] = new short[]{split_offset_x, split_offset_y};
				// This test is the exact opposite of the one get_frame uses before building a PNG.
				// A frame that reuses another frame's pixels, in a split with flag 2 and without
				// its own palette swap, therefore comes back as a null Image and is drawn through
				// its parent's Image instead.
				if ((split_frame_headerbyte2 & 2) > 0 && (fullheader_flags[split] & 2) > 0
						&& (split_frame_headerbyte2 & 4) == 0) {
					mapped = split_parentframe;
				}
				sprite_framemapping[slot][frame] = mapped;
				sprite_specialpal[slot][frame] = (byte) split_frame_headerbyte2;
				// Example: only frame 5 is wanted and it maps to frame 2. raw[slot][5] stays null,
				// the mapping for frame 5 is 2, and frame 2 is decoded here with its own offsets.
				// A parent that is itself wanted gets decoded in its own turn of the loop.
				if (wanted_frames != null && !wanted_frames[mapped] && raw[slot][mapped] == null) {
					// the frame shares the image of a frame that is not wanted: load that one too
					raw[slot][mapped] = get_frame(split, mapped);
					sprite_childoffsets[slot][mapped] = new short[]{split_offset_x, split_offset_y};
				}
			}
		}
		sprite_inuse[slot] = true;
		// Releasing drops the compressed data once the frames are decoded. The parent is set to -1
		// so remove_decal does not release the split again; swap_actor_decal can no longer
		// re-decode this sprite, because currently_using(-1) is false.
		if (release_split) {
			remove_split(sprite_parent[slot]);
			sprite_parent[slot] = -1;
		}
		return true;
	}

	// =====================================================================
	// Section: Sprite Decoder
	// =====================================================================

	private static boolean crc_table_created = false;
	private static int[] crc_table;
	private static final byte[] PLTE_bytes = {80, 76, 84, 69};
	private static final byte[] IDAT_bytes = {73, 68, 65, 84};
	// the IEND chunk that ends each PNG: zero length, type and CRC
	private static final byte[] IEND_chunk = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
	/**
	 * Total bytes of a rebuilt PNG other than the IDAT data: 33 bytes of signature and IHDR, the
	 * palette chunk, 13 for the transparency chunk if present, 12 for the IDAT length, type and
	 * CRC, and 12 for IEND. currently_using sets it when the current split changes.
	 */
	private static int bodyoffset = 0;
	/**
	 * Length of the PNG array being built, set by get_frame.
	 */
	private static int png_length = 0;
	/**
	 * Number of zlib header bytes that get_frame writes itself before the stored compressed data;
	 * 0 for packed frames.
	 */
	private static byte headerlength = 2;
	/**
	 * Width of each size and offset field in a frame header: 2 when the split's flag 4 is set,
	 * else 0 (one-byte fields).
	 */
	private static byte header2length = 2;
	/**
	 * 4 when each frame chunk ends with its IDAT CRC, 0 when split flag 1 says the CRC must be
	 * computed.
	 */
	private static byte stored_crc_length = 4;
	/**
	 * Bytes of PNG and pixel buffers built since the last System.gc call from get_frame.
	 */
	private static int bytes_read_since_gc = 0;
	/**
	 * Start in frame_chunks of the chunk whose pixel data get_frame decodes; this is the parent's
	 * chunk when the frame reuses another frame.
	 */
	private static int split_frame_index = 0;
	private static int split_frame_headerstartindex = 0;
	/**
	 * Header flags of the chunk that supplies the pixel data; split_frame_headerbyte2 holds the
	 * requested frame's own flags (reuse, palette swap, flip).
	 */
	private static int split_frame_headerbyte1 = 0;
	private static int split_frame_headerbyte2 = 0;
	private static short split_localwidth = 0;
	private static short split_localheight = 0;
	private static short split_parentframe = 0;
	private static short split_offset_x = 0;
	private static short split_offset_y = 0;
	private static int BYTES_BEFORE_GARBAGE_COLLECTION = 2048;

	/**
	 * Per split and frame, the IDAT CRC already computed; 0 means not yet computed.
	 */
	private static int[][] fullcrc32s = null;
	private static boolean[] cache_ischeap;
	private static byte[][] fullstartpalette;
	private static byte[][] fullstartchunk;
	private static byte[][] fulltransparentchunk;
	private static byte[][] palette_chunks;
	private static byte[][] frame_chunks;
	private static boolean[] cache_inuse;
	private static byte[] fullheader_flags;
	public static short[] fullwidths;
	public static short[] frameHeights;
	private static short[] fullnum_frames;
	private static short[] fullnum_palettes;
	private static short[] current_palette_id;
	private static short[] fulltransparent_index;
	private static short[][] fullframe_lengths;
	private static short[][] chunk_lengths;
	/**
	 * Number of split slots; 0 until clear_splits runs.
	 */
	private static byte spritecache_cap = 0;
	/**
	 * Split whose derived values (bodyoffset, header2length, stored_crc_length) are loaded; -1 for
	 * none.
	 */
	private static byte current_split = 0;
	private static byte[][] current_palette;

	private static short bytes_as_short(byte high, byte low) {
		// Big-endian: high 0x01 and low 0x2C give 300. The short result is negative above 32767,
		// which is why length readers mask with & 65535.
		return (short) (((high & 255) << 8) | (low & 255));
	}

	/**
	 * Nulls every sprite and split array, so clear_splits and clear_sprites must run again before
	 * use. deinitialize_crc32 already calls System.gc when a table exists, so gc is called
	 * directly only when none does.
	 */
	public static final void reset_globals() {
		sprite_inuse = null;
		sprite_childoffsets = null;
		sprite_parent = null;
		sprite_framemapping = null;
		sprite_specialpal = null;
		raw = null;
		fullheader_flags = null;
		cache_ischeap = null;
		cache_inuse = null;
		fullstartpalette = null;
		current_palette = null;
		frame_chunks = null;
		palette_chunks = null;
		fulltransparentchunk = null;
		fullstartchunk = null;
		frameHeights = null;
		fullwidths = null;
		fulltransparent_index = null;
		current_palette_id = null;
		fullnum_palettes = null;
		fullnum_frames = null;
		fullcrc32s = null;
		chunk_lengths = null;
		fullframe_lengths = null;
		bytes_read_since_gc = 0;
		if (!crc_table_created) {
			System.gc();
		} else {
			deinitialize_crc32();
		}
		current_split = -1;
	}

	private static int get_total_frame_length() {
		// Packed frames are stored as one zlib stored block: 2 header bytes, 5 block-header bytes,
		// width * height pixels plus one filter byte per row, and 4 Adler-32 bytes. So IDAT data
		// is (w + 1) * h + 11; a 10x4 frame gives 55 bytes before bodyoffset is added.
		if ((split_frame_headerbyte1 & 1) > 0) {
			return (((split_localwidth + 1) * split_localheight) + 11 + bodyoffset);
		}
		// For compressed frames, the chunk after its header becomes the IDAT data, with the 2-byte
		// zlib header added and any stored CRC taken off. Example: chunk length 300, header size 1
		// and a stored CRC give 300 - 1 + 2 - 4 = 297 data bytes plus bodyoffset.
		return (((fullframe_lengths[current_split][split_parentframe] & 65535) - get_header_size())
				+ bodyoffset + headerlength - stored_crc_length);
	}

	/**
	 * Palette 0 restores the base palette. Palette n, from 1 up to the split's swap count, applies
	 * swap chunk n - 1 to a fresh copy of the base, so swaps never stack. Ids above the count are
	 * ignored. Frames already decoded keep their old colors; swap_actor_decal re-decodes them.
	 */
	public static final void set_current_palette(int split, int palette) {
		if (!currently_using(split)) {
			return;
		}
		int pos = 1;
		if (palette == 0) {
			if (current_palette_id[split] != 0) {
				current_palette[split] = null;
				current_palette[split] = fullstartpalette[split];
				current_palette_id[split] = (short) palette;
			}
		} else if (current_palette_id[split] != palette && palette <= fullnum_palettes[split]) {
			current_palette_id[split] = (short) palette;
			byte[] swaps = palette_chunks[split];
			palette--;
			// Each swap chunk starts where the previous ones end; pos begins at 1 because the
			// first byte of each chunk is skipped, and the next byte holds the entry count minus
			// one.
			for (int i = 0; i < palette; i++) {
				pos += chunk_lengths[split][i];
			}
			int count = (swaps[pos] & 255) + 1;
			current_palette[split] = null;
			current_palette[split] = new byte[fullstartpalette[split].length];
			copy_as(current_palette[split], fullstartpalette[split], 0, 0, 0);
			pos++;
			for (int i = 0; i < count; i++) {
				int index = swaps[pos] & 255;
				// Each entry is a palette index followed by three RGB bytes. The destination skips
				// the 8 bytes of length and type, so index 5 is written at 5 * 3 + 8 = 23.
				copy_as(current_palette[split], swaps, ((index << 2) - index) + 8, pos + 1, 3);
				pos += 4;
			}
			// A new CRC over the chunk type and data: the whole chunk minus its length field and
			// CRC.
			copy_as_int(crc32(current_palette[split], 4, fullstartpalette[split].length - 8), current_palette[split],
					current_palette[split].length - 4);
		}
	}

	/**
	 * Header bytes before the pixel data of the chunk at split_frame_index: 1 flag byte; with flag
	 * 16 also width and height, and with flag 32 also x and y offsets, each one byte wide, or two
	 * when header2length is 2; with flag 4 also a count byte and four bytes per palette-swap
	 * entry. Flags 16 and 32 with wide fields give 1 + 2 + 2 + 2 + 2 = 9.
	 */
	private static int get_header_size() {
		int size = 1;
		if ((split_frame_headerbyte1 & 16) > 0) {
			size = 3 + header2length;
			if ((split_frame_headerbyte1 & 32) > 0) {
				size += header2length + 2;
			}
		}
		if ((split_frame_headerbyte1 & 4) <= 0) {
			return size;
		}
		// The count byte stores the entry count minus one, so a stored 2 adds 1 + 3 * 4 = 13
		// bytes.
		return size + 1 + (((frame_chunks[current_split][split_frame_index + size] & 255) + 1) << 2);
	}

	private static boolean currently_using(int split) {
		// Fast path: the values derived for this split are already loaded.
		if (split >= 0 && current_split == split) {
			return true;
		}
		if (split < 0 || split >= spritecache_cap || !cache_inuse[split]) {
			return false;
		}
		current_split = (byte) split;
		int transparency_size = 0;
		if (fulltransparent_index[current_split] != -1) {
			transparency_size = 13;
		}
		// Split flag 1 means frame chunks carry no IDAT CRC, so get_frame computes one; flag 4
		// selects two-byte size and offset fields.
		stored_crc_length = (byte) ((fullheader_flags[current_split] & 1) > 0 ? 0 : 4);
		header2length = (byte) ((fullheader_flags[current_split] & 4) > 0 ? 2 : 0);
		bodyoffset = (transparency_size + 45 + fullstartpalette[current_split].length + 12);
		bytes_read_since_gc = 0;
		return true;
	}

	// Rebuilds a complete PNG file for one frame of a split and decodes it.
	private static Image get_frame(int split, int frame) {
		if (currently_using(split) && frame >= 0 && frame < fullnum_frames[split]) {
			Image image = null;
			split_frame_headerstartindex = -1;
			headerlength = 2;
			split_offset_x = 0;
			split_offset_y = 0;
			split_parentframe = (short) frame;
			// Frame chunks are stored back to back, so a chunk's offset is the sum of all earlier
			// lengths.
			split_frame_index = split_frame_headerstartindex = sum_frames(frame);
			split_frame_headerbyte2 = split_frame_headerbyte1 = frame_chunks[current_split][split_frame_headerstartindex] & 255;
			// Flag 2: header bytes 1 and 2 name the frame whose chunk supplies the size, offsets
			// and pixel data, while headerbyte2 keeps this frame's own flip and palette-swap
			// flags.
			if ((split_frame_headerbyte2 & 2) > 0) {
				// frame reuses the pixel data of another frame
				split_frame_index = sum_frames(split_parentframe = bytes_as_short(
						frame_chunks[current_split][split_frame_headerstartindex + 1],
						frame_chunks[current_split][split_frame_headerstartindex + 2]));
				split_frame_headerbyte1 = frame_chunks[current_split][split_frame_index] & 255;
			}
			if ((split_frame_headerbyte1 & 1) > 0) {
				// Packed frames get their whole zlib stream written here, so no stored header
				// bytes are used.
				headerlength = 0;
			}
			boolean has_size = false;
			if ((split_frame_headerbyte1 & 16) > 0) {
				has_size = true;
				if ((fullheader_flags[current_split] & 4) > 0) {
					split_localwidth = bytes_as_short(frame_chunks[current_split][split_frame_index + 1],
							frame_chunks[current_split][split_frame_index + 2]);
					split_localheight = bytes_as_short(frame_chunks[current_split][split_frame_index + 3],
							frame_chunks[current_split][split_frame_index + 4]);
				} else {
					split_localwidth = (short) (frame_chunks[current_split][split_frame_index + 1] & 255);
					split_localheight = (short) (frame_chunks[current_split][split_frame_index + 2] & 255);
				}
			} else {
				// Frames without their own size fill the whole sheet.
				split_localwidth = fullwidths[current_split];
				split_localheight = frameHeights[current_split];
			}
			if (has_size && (split_frame_headerbyte1 & 32) > 0) {
				if ((fullheader_flags[current_split] & 4) > 0) {
					split_offset_x = bytes_as_short(frame_chunks[current_split][split_frame_index + 5],
							frame_chunks[current_split][split_frame_index + 5 + 1]);
					split_offset_y = bytes_as_short(frame_chunks[current_split][split_frame_index + 5 + 2],
							frame_chunks[current_split][split_frame_index + 5 + 3]);
				} else {
					split_offset_x = (short) (frame_chunks[current_split][split_frame_index + 3] & 255);
					split_offset_y = (short) (frame_chunks[current_split][split_frame_index + 3 + 1] & 255);
				}
				// When flag 8 is set, the top two bits of the frame's own flags select the flip:
				// 128 mirrors horizontally, 64 vertically, 192 both. Mirroring moves the offset to
				// the other side: sheet width 32, x 4, width 10 gives 32 - (4 + 10) = 18.
				if ((split_frame_headerbyte2 & 8) > 0) {
					int flip = (split_frame_headerbyte2 >> 6) << 6;
					if (flip == 128 || flip == 192) {
						split_offset_x = (short) (fullwidths[current_split]
								- (split_offset_x + split_localwidth));
					}
					if (flip == 64 || flip == 192) {
						split_offset_y = (short) (frameHeights[current_split]
								- (split_offset_y + split_localheight));
					}
				}
			}
			// A PNG is built only when this frame has its own data, the split does not share
			// Images between frames, or the frame applies its own palette swap.
			if ((split_frame_headerbyte2 & 2) == 0 || (fullheader_flags[current_split] & 2) == 0
					|| (split_frame_headerbyte2 & 4) > 0) {
				byte[] frame_data = new byte[png_length = get_total_frame_length()];
				byte[] start_chunk;
				// Frames with their own size need a copy of the start chunk with the local width
				// and height and a new IHDR CRC; the cached chunk is never changed.
				if ((split_frame_headerbyte1 & 16) == 0) {
					start_chunk = fullstartchunk[current_split];
				} else {
					int length = fullstartchunk[current_split].length;
					start_chunk = new byte[length];
					copy_as(start_chunk, fullstartchunk[current_split], 0, 0, 0);
					copy_as_int(split_localwidth, start_chunk, 16);
					copy_as_int(split_localheight, start_chunk, 20);
					copy_as_int(crc32(start_chunk, 12, length - 12 - 4), start_chunk, length - 4);
				}
				int palette_offset = copy_as(frame_data, start_chunk, 0, 0, 0);
				byte[] palette;
				// The current split palette is used unless this frame or its data source carries a
				// swap list, which is then applied to a copy of the current palette.
				if ((split_frame_headerbyte2 & 4) == 0 && (split_frame_headerbyte1 & 4) == 0) {
					palette = current_palette[current_split];
				} else {
					// The swap list follows this frame's header fields: after the 2-byte parent
					// index for a reusing frame, or after the size and offset fields, each one
					// byte wide when header2length is 0.
					int pos = split_frame_headerstartindex + 1;
					if ((split_frame_headerbyte2 & 2) > 0) {
						pos += 2;
					} else if ((split_frame_headerbyte1 & 16) > 0) {
						pos += 2 + header2length;
						if ((split_frame_headerbyte1 & 32) > 0) {
							pos += 2 + header2length;
						}
					}
					int count = (frame_chunks[current_split][pos] & 255) + 1;
					pos++;
					byte[] swapped = new byte[fullstartpalette[current_split].length];
					copy_as(swapped, current_palette[current_split], 0, 0, 0);
					for (int i = 0; i < count; i++) {
						int index = frame_chunks[current_split][pos] & 255;
						copy_as(swapped, frame_chunks[current_split], ((index << 2) - index) + 8, pos + 1, 3);
						pos += 4;
					}
					copy_as_int(crc32(swapped, 4, fullstartpalette[current_split].length - 8), swapped,
							swapped.length - 4);
					palette = swapped;
				}
				copy_as(frame_data, palette, palette_offset, 0, 0);
				int write_pos = palette_offset + fullstartpalette[current_split].length;
				int header_size = get_header_size();
				int body_length = get_total_frame_length() - bodyoffset;
				// The transparency chunk, when present, follows PLTE, as PNG requires for indexed
				// images.
				if (fulltransparent_index[current_split] != -1) {
					write_pos += copy_as(frame_data, fulltransparentchunk[current_split], write_pos, 0, 0);
				}
				int crc_start;
				int data_start;
				if ((split_frame_headerbyte1 & 1) != 0) {
					// packed pixels: unpack and store them as an uncompressed zlib block
					byte bits = frame_chunks[current_split][split_frame_index + header_size];
					// A lookup size of 0 means pixel values are used as they are: bit depth 8
					// copies bytes straight through, and smaller depths get an identity table of
					// 2^bits entries.
					int lookup_size = frame_chunks[current_split][split_frame_index + header_size + 1] & 255;
					int pixels_offset = header_size + 2 + lookup_size;
					int pixel = 0;
					int pixel_count = split_localwidth * split_localheight;
					int src = split_frame_index + pixels_offset;
					byte[] lookup = null;
					if (lookup_size == 0) {
						if (bits != 8) {
							int size = 1 << bits;
							lookup = new byte[size];
							for (int i = 0; i < size; i++) {
								lookup[i] = (byte) i;
							}
						}
					} else {
						lookup = new byte[lookup_size];
						System.arraycopy(frame_chunks[current_split], split_frame_index + header_size + 2, lookup, 0,
								lookup.length);
					}
					// Eight spare bytes because each decode loop writes whole groups (8 pixels per
					// byte at depth 1, 8 per 5 bytes at depth 5) and can run up to 7 pixels past
					// pixel_count. Depths other than 1, 2, 4, 5, 6 and 8 leave every pixel 0.
					byte[] pixels = new byte[pixel_count + 8];
					switch (bits) {
						case 1:
							while (pixel < pixel_count) {
								pixels[pixel++] = lookup[frame_chunks[current_split][src] >> 7 & 1];
								pixels[pixel++] = lookup[frame_chunks[current_split][src] >> 6 & 1];
								pixels[pixel++] = lookup[frame_chunks[current_split][src] >> 5 & 1];
								pixels[pixel++] = lookup[frame_chunks[current_split][src] >> 4 & 1];
								pixels[pixel++] = lookup[frame_chunks[current_split][src] >> 3 & 1];
								pixels[pixel++] = lookup[frame_chunks[current_split][src] >> 2 & 1];
								pixels[pixel++] = lookup[frame_chunks[current_split][src] >> 1 & 1];
								pixels[pixel++] = lookup[frame_chunks[current_split][src] & 1];
								src++;
							}
							break;
						case 2:
							while (pixel < pixel_count) {
								pixels[pixel++] = lookup[frame_chunks[current_split][src] >> 6 & 3];
								pixels[pixel++] = lookup[frame_chunks[current_split][src] >> 4 & 3];
								pixels[pixel++] = lookup[frame_chunks[current_split][src] >> 2 & 3];
								pixels[pixel++] = lookup[frame_chunks[current_split][src] & 3];
								src++;
							}
							break;
						case 4:
							while (pixel < pixel_count) {
								pixels[pixel++] = lookup[frame_chunks[current_split][src] >> 4 & 15];
								pixels[pixel++] = lookup[frame_chunks[current_split][src] & 15];
								src++;
							}
							break;
						case 5:
							while (pixel < pixel_count) {
								// Depth 5 packs 8 pixels into 40 bits: the first four bytes go in
								// packed and the fifth sits in the top of tail.
								int packed = (frame_chunks[current_split][src] & 255) << 24
										| (frame_chunks[current_split][src + 1] & 255) << 16
										| (frame_chunks[current_split][src + 2] & 255) << 8
										| frame_chunks[current_split][src + 3] & 255;
								int tail = (frame_chunks[current_split][src + 4] & 255) << 24;
								pixels[pixel++] = lookup[packed >> 27 & 31];
								pixels[pixel++] = lookup[packed >> 22 & 31];
								pixels[pixel++] = lookup[packed >> 17 & 31];
								pixels[pixel++] = lookup[packed >> 12 & 31];
								pixels[pixel++] = lookup[packed >> 7 & 31];
								pixels[pixel++] = lookup[packed >> 2 & 31];
								// The seventh value spans bytes: the low 2 bits of packed, shifted
								// up 3, joined with the top 3 bits of the fifth byte.
								pixels[pixel++] = lookup[(packed << 3 | tail >> 29 & 7) & 31];
								pixels[pixel++] = lookup[tail >> 24 & 31];
								src += 5;
							}
							break;
						case 6:
							while (pixel < pixel_count) {
								// Depth 6 packs 4 pixels into 24 bits.
								int packed = (frame_chunks[current_split][src] & 255) << 16
										| (frame_chunks[current_split][src + 1] & 255) << 8
										| frame_chunks[current_split][src + 2] & 255;
								pixels[pixel++] = lookup[packed >> 18 & 63];
								pixels[pixel++] = lookup[packed >> 12 & 63];
								pixels[pixel++] = lookup[packed >> 6 & 63];
								pixels[pixel++] = lookup[packed & 63];
								src += 3;
							}
							break;
						case 8:
							while (pixel < pixel_count) {
								pixels[pixel++] = frame_chunks[current_split][src++];
							}
							break;
						default:
							break;
					}
					// One filter byte (0, no filtering) per row ahead of its pixels: a 10x4 frame
					// gives 40 + 4 = 44 bytes. The IDAT length is raw_size + 11 for the zlib
					// framing and Adler-32.
					int raw_size = (split_localwidth * split_localheight) + split_localheight;
					crc_start = write_pos + copy_as(frame_data, as_int(raw_size + 11), write_pos, 0, 0);
					data_start = crc_start + copy_as(frame_data, IDAT_bytes, crc_start, 0, 0);
					int out = data_start;
					// zlib header and a single stored block
					frame_data[out++] = 120;
					frame_data[out++] = -38;
					// Block header 1 marks the final block of stored (uncompressed) type, then LEN
					// and its ones' complement NLEN, both little-endian as zlib requires. LEN has
					// 16 bits, so frames are only represented correctly while raw_size fits in
					// 65535.
					frame_data[out++] = 1;
					frame_data[out++] = (byte) raw_size;
					frame_data[out++] = (byte) (raw_size >>> 8);
					frame_data[out++] = (byte) ~raw_size;
					frame_data[out++] = (byte) (~raw_size >>> 8);
					int scanline_start = out;
					int flip = 0;
					if ((split_frame_headerbyte2 & 8) > 0) {
						flip = 0 | ((split_frame_headerbyte2 >> 6) << 6);
					}
					// Rows are written bottom-up for 64, columns right-to-left for 128, and both
					// for 192; each row still begins with its 0 filter byte.
					switch (flip) {
						case 0:
							for (int row = 0; row < split_localheight; row++) {
								frame_data[out++] = 0;
								System.arraycopy(pixels, row * split_localwidth, frame_data, out, split_localwidth);
								out += split_localwidth;
							}
							break;
						case 64:
							for (int row = 0; row < split_localheight; row++) {
								frame_data[out++] = 0;
								System.arraycopy(pixels, (split_localheight - row - 1) * split_localwidth, frame_data, out,
										split_localwidth);
								out += split_localwidth;
							}
							break;
						case 128:
							for (int row = 0; row < split_localheight; row++) {
								int from = (row + 1) * split_localwidth;
								frame_data[out++] = 0;
								for (int col = 0; col < split_localwidth; col++) {
									from--;
									frame_data[out++] = pixels[from];
								}
							}
							break;
						case 192:
							for (int row = 0; row < split_localheight; row++) {
								int from = (split_localheight - row) * split_localwidth;
								frame_data[out++] = 0;
								for (int col = 0; col < split_localwidth; col++) {
									from--;
									frame_data[out++] = pixels[from];
								}
							}
							break;
						default:
							break;
					}
					bytes_read_since_gc += pixels.length;
					if (lookup != null) {
						bytes_read_since_gc += lookup.length;
					}
					// Adler-32 checksum of the stored data
					int remaining = raw_size;
					int adler_pos = scanline_start;
					// Both sums are reduced mod 65521 after each byte, as Adler-32 specifies; the
					// result goes big-endian right after the pixel data, where out points.
					long sum1 = 1L;
					long sum2 = 0L;
					while (remaining-- > 0) {
						long next1 = sum1 + (frame_data[adler_pos++] & 255);
						long next2 = sum2 + next1;
						sum1 = next1 % 65521L;
						sum2 = next2 % 65521L;
					}
					copy_as(frame_data, as_int((int) (sum2 << 16 | sum1)), out, 0, 0);
				} else {
					// Compressed chunks already hold the deflate data and its Adler-32; only the
					// 2-byte zlib header is written here.
					crc_start = write_pos + copy_as(frame_data, as_int(body_length), write_pos, 0, 0);
					data_start = crc_start + copy_as(frame_data, IDAT_bytes, crc_start, 0, 0);
					frame_data[data_start] = 120;
					frame_data[data_start + 1] = -38;
					// Copies everything after the frame header: body_length - 2 data bytes plus a
					// stored CRC if the chunk has one, which lands exactly in the IDAT CRC
					// position.
					copy_as(frame_data, frame_chunks[current_split], data_start + headerlength,
							split_frame_index + header_size, (body_length - headerlength) + stored_crc_length);
				}
				// A CRC must be computed when the split stores none or the frame was packed here.
				// It covers the type and data (body_length + 4 bytes from crc_start, where the
				// type begins). A CRC that happens to be 0 is not cached and is computed again
				// each time.
				if ((fullheader_flags[current_split] & 1) > 0 || (split_frame_headerbyte1 & 1) > 0) {
					int crc;
					if (cache_ischeap[current_split] && fullcrc32s[current_split][frame] != 0) {
						crc = fullcrc32s[current_split][frame];
					} else {
						crc = crc32(frame_data, crc_start, body_length + 4);
						if (cache_ischeap[current_split]) {
							fullcrc32s[current_split][frame] = crc;
						}
					}
					copy_as_int(crc, frame_data, data_start + body_length);
				}
				bytes_read_since_gc += png_length;
				// IEND always takes the last 12 bytes, which png_length already counts through
				// bodyoffset.
				copy_as(frame_data, IEND_chunk, png_length - 12, 0, 0);
				image = Image.createImage(frame_data, 0, png_length);
				// Frees garbage once about 2 KB of buffers have built up, keeping memory low on
				// small devices.
				if (bytes_read_since_gc >= BYTES_BEFORE_GARBAGE_COLLECTION) {
					System.gc();
					bytes_read_since_gc = 0;
				}
			}
			return image;
		}
		return null;
	}

	private static byte[] as_int(int value) {
		// A new big-endian 4-byte array, copied whole by copy_as with length 0.
		return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
	}

	/**
	 * Offset of frame count within the current split's frame_chunks; each call walks all earlier
	 * lengths.
	 */
	private static int sum_frames(int count) {
		int i = 0;
		int total = 0;
		while (i < count) {
			total += fullframe_lengths[current_split][i] & 65535;
			i++;
		}
		return total;
	}

	// =====================================================================
	// Section: Layer Declarations
	// =====================================================================

	public static short clip_w = 0;
	/**
	 * When both clip values are nonzero, draw_layer skips images that lie fully outside 0..clip_w
	 * by 0..clip_h; edges that only touch still draw.
	 */
	public static short clip_h = 0;

	private static byte layer_cap = 0;
	private static byte[][] layer_amounts;
	/**
	 * Per decal and layer, a rectangle {x, y, w, h}; layers without one keep all zeros, which
	 * collider lookups treat as absent.
	 */
	private static short[][][] layer_rect;
	/**
	 * Per decal, layer and part: a sprite frame below 256, a nested layer index + 256, or a shape
	 * index + 512.
	 */
	private static short[][][] layer_frames;
	private static short[][][][] layer_offsets;
	private static short[][][] shape_rects;
	private static int[][] shape_colors;
	private static byte[][] shape_kind;
	/**
	 * Per decal, sequence and step, a {dx, dy} move; zeros when the sequence stores no offsets.
	 */
	private static byte[][][][] step_offsets;
	/**
	 * Per decal and sequence, the {x, y} an actor starts from; {0, 0} when not stored.
	 */
	static short[][][] sequence_points;
	private static byte[][][] sequence_durations; // how long each frame lasts
	private static byte[][][] sequence_frames; // stores the frames
	private static byte[][] sequence_length; // the number of frames per sequence
	private static byte[][] sequence_flags; // flags
	private static boolean[] layer_inuse;
	/**
	 * Sprite slot holding each decal's frames, or -1.
	 */
	private static byte[] layerspritecache_map;

	// =====================================================================
	// Section: Layer Decoder
	// =====================================================================

	static final void clear_layers(int unused) {
		layer_cap = 16;
		layer_inuse = new boolean[layer_cap];
		layerspritecache_map = new byte[layer_cap];
		layer_amounts = new byte[layer_cap][];
		layer_rect = new short[layer_cap][][];
		layer_frames = new short[layer_cap][][];
		layer_offsets = new short[layer_cap][][][];
		shape_rects = new short[layer_cap][][];
		shape_kind = new byte[layer_cap][];
		shape_colors = new int[layer_cap][];
		step_offsets = new byte[layer_cap][][][];
		sequence_points = new short[layer_cap][][];
		sequence_durations = new byte[layer_cap][][];
		sequence_frames = new byte[layer_cap][][];
		sequence_length = new byte[layer_cap][];
		sequence_flags = new byte[layer_cap][];
		for (int i = 0; i < layer_cap; i++) {
			layer_inuse[i] = false;
			layerspritecache_map[i] = -1;
		}
	}

	/**
	 * Reads "/name.frm" into a free decal slot and decodes the frames it uses into a free sprite
	 * slot. With split -1 the sheet is loaded from "/name.dat". Unless load_all is set, only
	 * frames named by layer parts are decoded. Returns -1 when no sprite slot is free, no decal
	 * slot is free, or the sheet cannot be loaded.
	 */
	public static final int get_decal(String name, int split, boolean load_all, boolean release_split) {
		if (next_free_sprite_slot() == -1) {
			return -1;
		}
		for (int slot = 0; slot < layer_cap; slot++) {
			if (!layer_inuse[slot]) {
				layer_inuse[slot] = true;
				DataInputStream dataInputStream = new DataInputStream(
						name.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).append(".frm")
								.toString()));
				if (split == -1) {
					split = load_split(name);
				}
				if (split == -1) {
					layer_inuse[slot] = false;
					return -1;
				}
				boolean[] wanted_frames = null;
				if (!load_all) {
					// A fresh boolean array is already all false; the loop only makes that
					// explicit.
					wanted_frames = new boolean[fullnum_frames[split]];
					for (int i = 0; i < wanted_frames.length; i++) {
						wanted_frames[i] = false;
					}
				}
				// Taken before add_rawframes marks it in use, so the same index also goes to the
				// next caller if decoding never marks it.
				layerspritecache_map[slot] = (byte) next_free_sprite_slot();
				try {
					// Header: counts of layers, sequences and shapes; shapes follow as four
					// shorts, an int color and a kind byte each.
					int layer_count = dataInputStream.readUnsignedByte();
					int sequence_count = dataInputStream.readUnsignedByte();
					int shape_count = dataInputStream.readUnsignedByte();
					shape_rects[slot] = new short[(shape_count & 255)][];
					shape_colors[slot] = new int[(shape_count & 255)];
					shape_kind[slot] = new byte[(shape_count & 255)];
					for (int i = 0; i < (shape_count & 255); i++) {
						shape_rects[slot][i] = new short[]{
								dataInputStream.readShort(),
								dataInputStream.readShort(),
								dataInputStream.readShort(),
								dataInputStream.readShort()
						};
						shape_colors[slot][i] = dataInputStream.readInt();
						shape_kind[slot][i] = dataInputStream.readByte();
					}
					int total = layer_count + sequence_count;
					layer_offsets[slot] = new short[layer_count][][];
					layer_amounts[slot] = new byte[layer_count];
					layer_frames[slot] = new short[layer_count][];
					// Rows are preallocated with four zeros, so layers without a rect read as zero
					// width and height.
					layer_rect[slot] = new short[layer_count][4];
					step_offsets[slot] = new byte[sequence_count][][];
					sequence_points[slot] = new short[sequence_count][2];
					sequence_durations[slot] = new byte[sequence_count][];
					sequence_frames[slot] = new byte[sequence_count][];
					sequence_length[slot] = new byte[sequence_count];
					sequence_flags[slot] = new byte[sequence_count];
					for (int entry = 0; entry < total; entry++) {
						if (entry < layer_count) {
							// Bits 7 to 3: has rect, rect in shorts instead of bytes, has sublayer
							// list, has shape list, offsets in shorts instead of bytes.
							byte flags = dataInputStream.readByte();
							boolean has_rect = test_bit(7, flags);
							boolean wide_rect = test_bit(6, flags);
							boolean has_sublayers = test_bit(5, flags);
							boolean has_shapes = test_bit(4, flags);
							boolean wide_offsets = test_bit(3, flags);
							int sublayer_count = 0;
							int shape_slot_count = 0;
							byte[] sublayer_parts = null;
							byte[] shape_parts = null;
							if (has_sublayers) {
								sublayer_count = dataInputStream.readUnsignedByte();
								sublayer_parts = new byte[sublayer_count];
								for (int i = 0; i < sublayer_count; i++) {
									sublayer_parts[i] = dataInputStream.readByte();
								}
							}
							if (has_shapes) {
								shape_slot_count = dataInputStream.readUnsignedByte();
								shape_parts = new byte[shape_slot_count];
								for (int i = 0; i < shape_slot_count; i++) {
									shape_parts[i] = dataInputStream.readByte();
								}
							}
							byte part_count = dataInputStream.readByte();
							layer_amounts[slot][entry] = part_count;
							layer_frames[slot][entry] = new short[part_count];
							layer_offsets[slot][entry] = new short[part_count][2];
							if (has_rect) {
								if (wide_rect) {
									layer_rect[slot][entry] = new short[]{
											dataInputStream.readShort(),
											dataInputStream.readShort(),
											dataInputStream.readShort(),
											dataInputStream.readShort()
									};
								} else {
									// Narrow rects read x and y as signed bytes and width and
									// height as unsigned bytes (0..255).
									layer_rect[slot][entry] = new short[]{
											dataInputStream.readByte(),
											dataInputStream.readByte(),
											(short) dataInputStream.readUnsignedByte(),
											(short) dataInputStream.readUnsignedByte()
									};
								}
							}
							for (int part = 0; part < part_count; part++) {
								boolean is_sublayer = false;
								boolean is_shape = false;
								// A part index listed in the sublayer list reads a nested-layer
								// reference, one listed in the shape list reads a shape reference,
								// and any other part reads a sprite frame, which is then marked
								// wanted.
								if (has_sublayers) {
									for (int i = 0; i < sublayer_count; i++) {
										if (sublayer_parts[i] == part) {
											is_sublayer = true;
											layer_frames[slot][entry][part] = (short) (dataInputStream.readUnsignedByte() + 256);
											break;
										}
									}
								}
								if (has_shapes) {
									for (int i = 0; i < shape_slot_count; i++) {
										if (shape_parts[i] == part) {
											is_shape = true;
											layer_frames[slot][entry][part] = (short) (dataInputStream.readUnsignedByte() + 512);
											break;
										}
									}
								}
								if (!is_sublayer && !is_shape) {
									layer_frames[slot][entry][part] = (short) dataInputStream.readUnsignedByte();
									if (!load_all) {
										// The frame byte must be below the split's frame count, or
										// the index goes past wanted_frames.
										wanted_frames[layer_frames[slot][entry][part]] = true;
									}
								}
								if (!wide_offsets) {
									layer_offsets[slot][entry][part][0] = dataInputStream.readByte();
									layer_offsets[slot][entry][part][1] = dataInputStream.readByte();
								} else {
									layer_offsets[slot][entry][part][0] = dataInputStream.readShort();
									layer_offsets[slot][entry][part][1] = dataInputStream.readShort();
								}
							}
						} else {
							int sequence = entry - layer_count;
							// Flag bit 7 means a start point of two shorts follows.
							sequence_flags[slot][sequence] = dataInputStream.readByte();
							if (test_bit(7, sequence_flags[slot][sequence])) {
								sequence_points[slot][sequence][0] = dataInputStream.readShort();
								sequence_points[slot][sequence][1] = dataInputStream.readShort();
							}
							byte length = dataInputStream.readByte();
							boolean has_offsets = false;
							// Bit 7 of the length byte says each step stores a {dx, dy} pair;
							// masking it off leaves up to 127 steps.
							if (test_bit(7, length)) {
								has_offsets = true;
								length &= ~0x80;
							}
							sequence_length[slot][sequence] = length;
							sequence_frames[slot][sequence] = new byte[length];
							sequence_durations[slot][sequence] = new byte[length];
							step_offsets[slot][sequence] = new byte[length][2];
							for (int step = 0; step < length; step++) {
								sequence_frames[slot][sequence][step] = dataInputStream.readByte();
								sequence_durations[slot][sequence][step] = dataInputStream.readByte();
								if (has_offsets) {
									step_offsets[slot][sequence][step][0] = dataInputStream.readByte();
									step_offsets[slot][sequence][step][1] = dataInputStream.readByte();
								}
							}
						}
					}
					dataInputStream.close();
					// Palette -1 keeps the split's current palette.
					add_rawframes(split, layerspritecache_map[slot], true, wanted_frames, -1, release_split);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The slot is returned even when reading threw, with whatever arrays were filled
				// before the failure.
				return slot;
			}
		}
		return -1;
	}

	/**
	 * Frees a decal slot and every actor playing it. Its sprite is removed only when no other
	 * in-use decal maps to the same sprite slot, and release_split also frees the sprite's parent
	 * split if it is still held.
	 */
	static final void remove_decal(int slot, boolean release_split) {
		if (!(slot >= layer_cap || slot < 0 || !layer_inuse[slot])) {
			if (layerspritecache_map[slot] != -1) {
				byte sprite = layerspritecache_map[slot];
				boolean shared = false;
				int i = 0;
				while (true) {
					if (i < layer_cap) {
						if (layer_inuse[i]) {
							if (!(slot == i || sprite != layerspritecache_map[i])) {
								shared = true;
								break;
							}
						}
						i++;
					} else {
						break;
					}
				}
				if (!shared) {
					if (release_split && sprite_parent[layerspritecache_map[slot]] != -1) {
						remove_split(sprite_parent[layerspritecache_map[slot]]);
					}
					remove_sprite(layerspritecache_map[slot]);
				}
			}
			// Actors index decals through act_cachemapping, so they must go before the decal's
			// arrays are nulled.
			for (int i = 0; i < act_cap; i++) {
				if (actinuse[i] && act_cachemapping[i] == slot) {
					remove_actor(i);
				}
			}
			layerspritecache_map[slot] = -1;
			layer_inuse[slot] = false;
			layer_amounts[slot] = null;
			layer_rect[slot] = null;
			layer_frames[slot] = null;
			layer_offsets[slot] = null;
			shape_rects[slot] = null;
			shape_kind[slot] = null;
			shape_colors[slot] = null;
			step_offsets[slot] = null;
			sequence_points[slot] = null;
			sequence_durations[slot] = null;
			sequence_frames[slot] = null;
			sequence_length[slot] = null;
			sequence_flags[slot] = null;
			System.gc();
		}
	}

	static final void clean_layers() {
		// A cap of 0 makes later slot loops do nothing until clear_layers runs again.
		layer_cap = 0;
		layer_inuse = null;
		layerspritecache_map = null;
		shape_rects = null;
		shape_kind = null;
		shape_colors = null;
		layer_offsets = null;
		layer_rect = null;
		layer_amounts = null;
		layer_frames = null;
		sequence_durations = null;
		sequence_frames = null;
		sequence_length = null;
		step_offsets = null;
		sequence_points = null;
		sequence_flags = null;
		System.gc();
	}

	/**
	 * Draws each part of a layer at x, y plus the part offset. Sprite frames are looked up through
	 * the frame mapping and shifted by their sheet offset, nested layers recurse with the part
	 * position as their origin, and shapes draw with their own color, restoring the previous color
	 * afterwards. A layer of -1 draws nothing.
	 */
	static final void draw_layer(int layer, int decal, int x, int y, Graphics graphics) {
		if (layer == -1) {
			return;
		}
		int part_count = layer_amounts[decal][layer] & 255;
		for (int part = 0; part < part_count; part++) {
			int part_x = x + layer_offsets[decal][layer][part][0];
			int part_y = y + layer_offsets[decal][layer][part][1];
			// values below 256 are sprite frames, below 512 nested layers, the rest shapes
			int frame = layer_frames[decal][layer][part];
			if (frame < 256) {
				byte sprite = layerspritecache_map[decal];
				if (frame != -1) {
					short mapped = sprite_framemapping[sprite][frame];
					int draw_x = part_x + sprite_childoffsets[sprite][mapped][0];
					int draw_y = part_y + sprite_childoffsets[sprite][mapped][1];
					int width = raw[sprite][mapped].getWidth();
					int height = raw[sprite][mapped].getHeight();
					if (clip_w == 0 || clip_h == 0
							|| clip_w >= draw_x && clip_h >= draw_y && draw_x + width >= 0 && draw_y + height >= 0) {
						graphics.drawImage(raw[sprite][mapped], draw_x, draw_y, Graphics.TOP | Graphics.LEFT);
					}
				}
			} else if (frame < 512) {
				draw_layer(frame - 256, decal, part_x, part_y, graphics);
			} else {
				int shape = frame - 512;
				int color = graphics.getColor();
				graphics.setColor(shape_colors[decal][shape]);
				switch (shape_kind[decal][shape]) {
					case 0:
						graphics.fillRect(part_x + shape_rects[decal][shape][0], part_y + shape_rects[decal][shape][1],
								shape_rects[decal][shape][2], shape_rects[decal][shape][3]);
						break;
					case 1:
						// MIDP drawRect covers width + 1 by height + 1 pixels, so subtracting 1
						// makes the outline exactly w by h.
						graphics.drawRect(part_x + shape_rects[decal][shape][0], part_y + shape_rects[decal][shape][1],
								shape_rects[decal][shape][2] - 1, shape_rects[decal][shape][3] - 1);
						break;
					case 2:
						// The line runs from (x, y) to (x + w, y + h), so width and height act as
						// a direction vector.
						graphics.drawLine(part_x + shape_rects[decal][shape][0], part_y + shape_rects[decal][shape][1],
								part_x + shape_rects[decal][shape][0] + shape_rects[decal][shape][2],
								part_y + shape_rects[decal][shape][1] + shape_rects[decal][shape][3]);
						break;
					default:
						break;
				}
				graphics.setColor(color);
			}
		}
	}

	// =====================================================================
	// Section: Actor Declarations
	// =====================================================================

	private static byte act_amount = 0;
	private static byte act_cap = 0;
	private static boolean[] actinuse;
	private static short[] act_x1;
	private static short[] act_x2;
	private static short[] act_x3;
	private static short[] act_x4;
	private static byte[] act_cachemapping;
	static byte[] act_sequence;
	private static byte[] act_frameamount;
	/**
	 * Current step index within the actor's sequence.
	 */
	private static byte[] act_step;
	/**
	 * True when the actor's sequence has ended or cannot animate; update_actor_loops then leaves
	 * it still.
	 */
	static boolean[] act_oneshot;
	/**
	 * Current drawing position of each actor, in the same space as the x, y given to draw_actor.
	 */
	static short[][] act_pos;
	/**
	 * Position at the start of the current step; smooth sequences interpolate from here.
	 */
	private static short[][] act_oldpos;
	/**
	 * Position restored when a looping, non-bouncing sequence wraps round.
	 */
	private static short[][] act_currenttarget;
	/**
	 * Time in milliseconds at which the current step started.
	 */
	private static long[] act_lastloop;
	/**
	 * Step direction, 1 forward or -1 backward.
	 */
	private static byte[] act_dir;

	// =====================================================================
	// Section: Active Actor State
	// =====================================================================

	private static short active_x;
	private static short active_y;
	private static short active_wrapc;
	private static short active_oldx;
	private static short active_oldy;
	private static byte active_step;
	private static byte active_sequence = 0;
	private static byte active_decal = 0;
	private static byte active_dir;
	private static long active_lastloop;
	private static boolean active_oneshot;
	private static short active_tx;
	private static short active_ty;
	/**
	 * Direction nextstep says to use after moving to its result; callers copy it into active_dir.
	 */
	private static byte nextstep_dir;

	// =====================================================================
	// Section: Actor Decoder
	// =====================================================================

	public static final void clear_actors(int unused) {
		act_cap = 18;
		act_amount = 0;
		actinuse = new boolean[act_cap];
		act_pos = new short[act_cap][2];
		act_oldpos = new short[act_cap][2];
		act_currenttarget = new short[act_cap][2];
		act_x1 = new short[act_cap];
		act_x2 = new short[act_cap];
		act_x3 = new short[act_cap];
		act_x4 = new short[act_cap];
		act_cachemapping = new byte[act_cap];
		act_sequence = new byte[act_cap];
		act_frameamount = new byte[act_cap];
		act_step = new byte[act_cap];
		act_dir = new byte[act_cap];
		act_oneshot = new boolean[act_cap];
		act_lastloop = new long[act_cap];
		for (int i = 0; i < act_cap; i++) {
			actinuse[i] = false;
			act_oneshot[i] = true;
			act_sequence[i] = -1;
		}
	}

	static final void clean_actors() {
		act_amount = 0;
		act_cap = 0;
		actinuse = null;
		act_pos = null;
		act_oldpos = null;
		act_currenttarget = null;
		act_lastloop = null;
		act_x1 = null;
		act_x2 = null;
		act_x3 = null;
		act_x4 = null;
		act_cachemapping = null;
		act_sequence = null;
		act_frameamount = null;
		act_step = null;
		act_dir = null;
		act_oneshot = null;
	}

	/**
	 * Draws the layer of the actor's current step at its position offset by x, y; an empty
	 * sequence draws nothing.
	 */
	public static final void draw_actor(int actor, int x, int y, Graphics graphics) {
		byte sequence = act_sequence[actor];
		byte step = act_step[actor];
		byte decal = act_cachemapping[actor];
		int draw_x = act_pos[actor][0] + x;
		int draw_y = act_pos[actor][1] + y;
		if (sequence_length[decal][sequence] > 0) {
			draw_layer(sequence_frames[decal][sequence][step], decal, draw_x, draw_y, graphics);
		}
	}

	/**
	 * Collects, for the current step's layer, the parts that are nested layers with a nonzero
	 * width and height. Each rect is moved by its part offset and the actor position: rect {2, 3,
	 * 10, 12}, part offset {5, 0} and actor at {100, 50} give {107, 53, 10, 12}. Returns null when
	 * there are none.
	 */
	public static final short[][] get_active_colliders(int actor) {
		int count = 0;
		short[][] colliders = null;
		int decal = act_cachemapping[actor];
		int layer = sequence_frames[decal][act_sequence[actor]][act_step[actor]];
		int x = act_pos[actor][0];
		int y = act_pos[actor][1];
		int part_count = layer_amounts[decal][layer] & 255;
		boolean[] is_collider = new boolean[part_count];
		for (int i = 0; i < part_count; i++) {
			int frame = layer_frames[decal][layer][i];
			if (frame > 255 && frame < 512 && layer_rect[decal][frame - 256][2] != 0
					&& layer_rect[decal][frame - 256][3] != 0) {
				count++;
				is_collider[i] = true;
			} else {
				is_collider[i] = false;
			}
		}
		if (count != 0) {
			colliders = new short[count][];
			int index = 0;
			for (int i = 0; i < part_count; i++) {
				int frame = layer_frames[decal][layer][i];
				if (is_collider[i]) {
					colliders[index] = new short[]{
							layer_rect[decal][frame - 256][0], layer_rect[decal][frame - 256][1],
							layer_rect[decal][frame - 256][2], layer_rect[decal][frame - 256][3]
					};
					colliders[index][0] = (short) (colliders[index][0] + (layer_offsets[decal][layer][i][0] + x));
					colliders[index][1] = (short) (colliders[index][1] + (layer_offsets[decal][layer][i][1] + y));
					index++;
				}
			}
		}
		return colliders;
	}

	/**
	 * Returns a new array, so callers can change it without touching the stored rect.
	 */
	static public final short[] get_layer_rect(int decal, int layer, int x, int y) {
		return new short[]{
				(short) (layer_rect[decal][layer][0] + x), (short) (layer_rect[decal][layer][1] + y),
				layer_rect[decal][layer][2], layer_rect[decal][layer][3]
		};
	}

	/**
	 * The rect of the current step's layer itself, placed at the actor's position.
	 */
	public static final short[] getactivecollider(int actor) {
		int decal = act_cachemapping[actor];
		int sequence = act_sequence[actor];
		int step = act_step[actor];
		return get_layer_rect(decal, sequence_frames[decal][sequence][step], act_pos[actor][0],
				act_pos[actor][1]);
	}

	// Collider of the step that follows the actor's current one.
	public static final short[] get_next_collider(int actor) {
		// Previews the next step through the shared active_* fields without writing them back, so
		// the actor's stored state is unchanged; only active_wrapc may grow.
		fetch_active(actor);
		if (!active_oneshot && sequence_length[active_decal][active_sequence] > 1) {
			boolean loop = false;
			boolean bounce = false;
			boolean reverse = false;
			byte flags = sequence_flags[active_decal][active_sequence];
			if ((flags & 8) != 0) {
				loop = true;
			}
			if ((flags & 0x10) != 0) {
				bounce = true;
			}
			if ((flags & 0x20) != 0) {
				reverse = true;
			}
			byte next = nextstep(active_step, loop, bounce, reverse);
			if (next != active_step) {
				// A looping sequence that wraps to its first step returns to the start target
				// instead of adding offsets.
				if (loop && !bounce && (!reverse && next == 0
						|| reverse && next == sequence_length[active_decal][active_sequence] - 1)) {
					active_x = active_tx;
					active_y = active_ty;
					active_wrapc++;
				} else if (active_dir == 1) {
					active_x += step_offsets[active_decal][active_sequence][next][0];
					active_y += step_offsets[active_decal][active_sequence][next][1];
				} else {
					active_x -= step_offsets[active_decal][active_sequence][active_step][0];
					active_y -= step_offsets[active_decal][active_sequence][active_step][1];
				}
				active_step = next;
			}
		}
		byte layer = sequence_frames[active_decal][active_sequence][active_step];
		return get_layer_rect(active_decal, layer, active_x, active_y);
	}

	public static final short[] get_actor_pos(int actor) {
		return new short[]{act_pos[actor][0], act_pos[actor][1]};
	}

	public static final void remove_actor(int actor) {
		if (!(actor >= act_cap || actor < 0 || !actinuse[actor])) {
			actinuse[actor] = false;
			act_cachemapping[actor] = -1;
			act_sequence[actor] = -1;
			// act_amount counts actors in use, so it only drops when a slot was actually in use.
			act_amount--;
		}
	}

	/**
	 * Takes the first free actor slot, binds it to the decal and starts the sequence; returns -1
	 * when all are taken.
	 */
	public static final int add_actor(int decal, int sequence, int unused1, int unused2) {
		for (int i = 0; i < act_cap; i++) {
			if (!actinuse[i]) {
				actinuse[i] = true;
				act_x1[i] = 0;
				act_x2[i] = 0;
				act_x3[i] = 0;
				act_x4[i] = 0;
				act_cachemapping[i] = (byte) decal;
				actinuse[i] = true;
				sequence_play(i, sequence);
				act_amount++;
				return i;
			}
		}
		return -1;
	}

	/**
	 * Puts the actor on the first step, or on the last step for a reversed sequence (flag bit 5,
	 * running with direction -1). The position is the sequence start plus the offsets of every
	 * step up to that one: start (10, 20), reversed, with offsets (1, 0), (2, 0), (3, 0) gives
	 * (16, 20). An empty sequence is marked finished at its start.
	 */
	public static void reset_actor_step(int actor) {
		if (!actinuse[actor]) {
			return;
		}
		byte sequence = act_sequence[actor];
		byte decal = act_cachemapping[actor];
		act_frameamount[actor] = 0;
		act_step[actor] = 0;
		act_oneshot[actor] = false;
		act_lastloop[actor] = System.currentTimeMillis();
		short x = sequence_points[decal][sequence][0];
		short y = sequence_points[decal][sequence][1];
		act_pos[actor][0] = x;
		act_pos[actor][1] = y;
		act_oldpos[actor][0] = x;
		act_oldpos[actor][1] = y;
		act_currenttarget[actor][0] = x;
		act_currenttarget[actor][1] = y;
		if (sequence_length[decal][sequence] < 1) {
			act_oneshot[actor] = true;
			return;
		}
		byte last_step = 0;
		if (test_bit(5, sequence_flags[decal][sequence])) {
			act_dir[actor] = -1;
			last_step = (byte) ((sequence_length[decal][sequence] & 255) - 1);
		} else {
			act_dir[actor] = 1;
		}
		act_step[actor] = last_step;
		for (int i = 0; i <= last_step; i++) {
			x += step_offsets[decal][sequence][i][0];
			y += step_offsets[decal][sequence][i][1];
		}
		act_pos[actor][0] = x;
		act_pos[actor][1] = y;
		act_oldpos[actor][0] = x;
		act_oldpos[actor][1] = y;
		act_currenttarget[actor][0] = x;
		act_currenttarget[actor][1] = y;
	}

	/**
	 * Re-decodes every loaded frame of the actor's decal sprite with another palette. The sprite
	 * is shared, so all actors of the decal change. Nothing happens once the split was released
	 * (parent -1). Frames left null because they draw through a parent stay null and keep their
	 * mapping.
	 */
	public static void swap_actor_decal(int actor, int palette) {
		byte decal = act_cachemapping[actor];
		byte sprite = layerspritecache_map[decal];
		byte split = sprite_parent[sprite];
		if (currently_using(split) && layer_inuse[decal]) {
			set_current_palette(split, palette);
			int length = raw[sprite].length;
			boolean[] loaded = new boolean[length];
			for (int i = 0; i < length; i++) {
				if (raw[sprite][i] != null) {
					loaded[i] = true;
				} else {
					loaded[i] = false;
				}
				raw[sprite][i] = null;
			}
			raw[sprite] = null;
			raw[sprite] = new Image[length];
			System.gc();
			for (int i = 0; i < length; i++) {
				if (loaded[i]) {
					raw[sprite][i] = get_frame(split, i);
					int mapped = i;
					// Reads the split_* statics the get_frame call just above left behind, the
					// same way add_rawframes does.
					if ((split_frame_headerbyte2 & 2) > 0 && (fullheader_flags[split] & 2) > 0
							&& (split_frame_headerbyte2 & 4) == 0) {
						mapped = split_parentframe;
					}
					sprite_framemapping[sprite][i] = (short) mapped;
				}
			}
		}
	}

	public static void sequence_play(int actor, int sequence) {
		// Out-of-range sequences are ignored and leave the actor as it was.
		if (sequence < sequence_length[act_cachemapping[actor]].length && sequence >= 0) {
			act_sequence[actor] = (byte) sequence;
			reset_actor_step(actor);
		}
	}

	/**
	 * Copies an actor into the shared active_* fields so the stepping code can work on plain
	 * statics; update_actor_loops writes them back.
	 */
	private static boolean fetch_active(int actor) {
		if (!actinuse[actor]) {
			return false;
		}
		active_oneshot = act_oneshot[actor];
		active_sequence = act_sequence[actor];
		active_dir = act_dir[actor];
		active_step = act_step[actor];
		active_lastloop = act_lastloop[actor];
		active_decal = act_cachemapping[actor];
		active_x = act_pos[actor][0];
		active_y = act_pos[actor][1];
		active_oldx = act_oldpos[actor][0];
		active_oldy = act_oldpos[actor][1];
		active_tx = act_currenttarget[actor][0];
		active_ty = act_currenttarget[actor][1];
		return true;
	}

	/**
	 * Next step from step in the current direction, with the ends handled by the flags; returning
	 * step unchanged means the sequence is over. Example, length 4 with bounce only: 0, 1, 2, 3,
	 * where arriving at 3 turns the direction to -1, then 2, 1, 0; from 0, -1 clamps to 0, so the
	 * caller marks it finished. With loop and bounce, it turns at both ends forever.
	 */
	private static byte nextstep(byte step, boolean loop, boolean bounce, boolean reverse) {
		nextstep_dir = active_dir;
		byte next = (byte) (step + active_dir);
		boolean past_end = next >= sequence_length[active_decal][active_sequence];
		boolean before_start = next < 0;
		// Cases that clamp to the last step: a forward run past the end without loop or bounce, or
		// with both bounce and reverse; and a looping reversed run before the start.
		if (past_end && !loop && (!bounce && !reverse || bounce && reverse)
				|| before_start && !bounce && reverse && loop) {
			next = (byte) (sequence_length[active_decal][active_sequence] - 1);
		} else if (past_end && !bounce && !reverse && loop
				|| before_start && !loop && (!bounce && reverse || bounce && !reverse)) {
			next = 0;
		} else if (before_start && bounce && (!reverse && loop || reverse)) {
			next = 1;
			if (!reverse) {
				active_wrapc++;
			}
		} else if (past_end && bounce && (reverse && loop || !reverse)) {
			next = (byte) (sequence_length[active_decal][active_sequence] - 2);
			if (reverse) {
				active_wrapc++;
			}
		}
		// A looping bounce turns round on reaching either end.
		if (loop && bounce && (next == 0 || next == sequence_length[active_decal][active_sequence] - 1)) {
			nextstep_dir = (byte) (-active_dir);
		}
		if (!loop && bounce) {
			if (next == 0 && reverse) {
				nextstep_dir = 1;
			}
			if (next == sequence_length[active_decal][active_sequence] - 1 && !reverse) {
				nextstep_dir = -1;
			}
		}
		return next;
	}

	/**
	 * Advances one actor by the clock. Each step lasts its duration byte * 8000 >> 8 ms (16 gives
	 * 500 ms). A step change moves by the step offsets, wraps to the start target, or marks the
	 * actor finished when nextstep returns the same step. Smooth sequences (flag 4) also
	 * interpolate the position within a step.
	 */
	public static void update_actor_loops(int actor) {
		if (!fetch_active(actor)) {
			return;
		}
		long currentTimeMillis = System.currentTimeMillis();
		boolean loop = false;
		boolean bounce = false;
		boolean reverse = false;
		boolean smooth = false;
		if (!active_oneshot && sequence_length[active_decal][active_sequence] > 1) {
			if ((sequence_flags[active_decal][active_sequence] & 4) != 0) {
				smooth = true;
			}
			byte flags = sequence_flags[active_decal][active_sequence];
			if ((flags & 8) != 0) {
				loop = true;
			}
			if ((flags & 0x10) != 0) {
				bounce = true;
			}
			if ((flags & 0x20) != 0) {
				reverse = true;
			}
			byte next = nextstep(active_step, loop, bounce, reverse);
			if (smooth) {
				// interpolate the position between steps in 16.16 fixed point
				int duration = 8000 * (sequence_durations[active_decal][active_sequence][active_step] & 255) >> 8;
				long elapsed = currentTimeMillis - active_lastloop;
				if (elapsed < duration && (!loop || bounce || next != 0 || !loop || bounce
						|| next != sequence_length[active_decal][active_sequence] - 1)) {
					int from_x = active_oldx << 16;
					int from_y = active_oldy << 16;
					int to_x;
					int to_y;
					if (active_step == next) {
						to_x = from_x;
						to_y = from_y;
					} else if (active_dir == 1) {
						to_x = active_oldx + step_offsets[active_decal][active_sequence][next][0] << 16;
						to_y = active_oldy + step_offsets[active_decal][active_sequence][next][1] << 16;
					} else {
						to_x = active_oldx - step_offsets[active_decal][active_sequence][active_step][0] << 16;
						to_y = active_oldy - step_offsets[active_decal][active_sequence][active_step][1] << 16;
					}
					// 16.16 fixed point: old x 10, next offset +8, 250 of 500 ms give 655360 +
					// 524288 * 250 / 500 = 917504, which shifted down is 14. elapsed is a long, so
					// the product is done in 64 bits.
					active_x = (short) (from_x + (to_x - from_x) * elapsed / duration >> 16);
					active_y = (short) (from_y + (to_y - from_y) * elapsed / duration >> 16);
				}
				if (elapsed >= duration) {
					if (next != active_step) {
						// Adding the duration rather than jumping to now keeps leftover time, so
						// the new step can start part-way through.
						active_lastloop += duration;
						if (loop && !bounce && (!reverse && next == 0
								|| reverse && next == sequence_length[active_decal][active_sequence] - 1)) {
							active_x = active_oldx = active_tx;
							active_y = active_oldy = active_ty;
							active_wrapc++;
						} else {
							if (active_dir == 1) {
								active_oldx += step_offsets[active_decal][active_sequence][next][0];
								active_oldy += step_offsets[active_decal][active_sequence][next][1];
							} else {
								active_oldx -= step_offsets[active_decal][active_sequence][active_step][0];
								active_oldy -= step_offsets[active_decal][active_sequence][active_step][1];
							}
							long next_elapsed = currentTimeMillis - active_lastloop;
							int next_duration = 8000 * (sequence_durations[active_decal][active_sequence][next] & 255) >> 8;
							if (next_elapsed < next_duration) {
								int from_x = active_oldx << 16;
								int from_y = active_oldy << 16;
								// The look-ahead call overwrites nextstep_dir, so it is saved and
								// restored for the direction change below.
								byte saved_dir = nextstep_dir;
								byte after = nextstep(next, loop, bounce, reverse);
								nextstep_dir = saved_dir;
								if (after == next) {
									active_x = active_oldx;
									active_y = active_oldy;
								} else {
									int to_x;
									int to_y;
									if (nextstep_dir == 1) {
										to_x = active_oldx + step_offsets[active_decal][active_sequence][after][0] << 16;
										to_y = active_oldy + step_offsets[active_decal][active_sequence][after][1] << 16;
									} else {
										to_x = active_oldx - step_offsets[active_decal][active_sequence][next][0] << 16;
										to_y = active_oldy - step_offsets[active_decal][active_sequence][next][1] << 16;
									}
									active_x = (short) (from_x + (to_x - from_x) * next_elapsed / next_duration >> 16);
									active_y = (short) (from_y + (to_y - from_y) * next_elapsed / next_duration >> 16);
								}
							} else {
								active_x = active_oldx;
								active_y = active_oldy;
								// More than a whole step was missed, so the position snaps to the
								// step and timing restarts from now.
								active_lastloop = currentTimeMillis;
							}
						}
						active_step = next;
						active_dir = nextstep_dir;
					} else {
						active_oneshot = true;
					}
				}
			} else {
				int duration = 8000 * (sequence_durations[active_decal][active_sequence][active_step] & 255) >> 8;
				if (currentTimeMillis - active_lastloop >= duration) {
					if (next != active_step) {
						active_lastloop += duration;
						if (loop && !bounce && (!reverse && next == 0
								|| reverse && next == sequence_length[active_decal][active_sequence] - 1)) {
							active_x = active_tx;
							active_y = active_ty;
							active_wrapc++;
						} else if (active_dir == 1) {
							active_x += step_offsets[active_decal][active_sequence][next][0];
							active_y += step_offsets[active_decal][active_sequence][next][1];
						} else {
							active_x -= step_offsets[active_decal][active_sequence][active_step][0];
							active_y -= step_offsets[active_decal][active_sequence][active_step][1];
						}
						active_step = next;
						active_dir = nextstep_dir;
					} else {
						active_oneshot = true;
					}
					// The timer catches up to now, so at most one step advances per call however
					// late the call comes.
					if (currentTimeMillis - active_lastloop > 0L) {
						active_lastloop += currentTimeMillis - active_lastloop;
					}
				}
			}
		} else {
			active_oneshot = true;
		}
		// Written back only while the actor is still in use.
		if (actinuse[actor]) {
			act_oneshot[actor] = active_oneshot;
			act_sequence[actor] = active_sequence;
			act_dir[actor] = active_dir;
			act_step[actor] = active_step;
			act_lastloop[actor] = active_lastloop;
			act_pos[actor][0] = active_x;
			act_pos[actor][1] = active_y;
			act_oldpos[actor][0] = active_oldx;
			act_oldpos[actor][1] = active_oldy;
			act_currenttarget[actor][0] = active_tx;
			act_currenttarget[actor][1] = active_ty;
		}
	}
}
