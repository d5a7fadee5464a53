/*
 * Serializes one MenuNode into a single-node record. The node fields are written in the same order
 * as BookLoader reads them: level, title, subtitle, url and kind, followed by an int length and a
 * body. If the node has stored data, that data is the body as is. Otherwise the body is the node's
 * items, each written as a type tag followed by its fields and ended by five zero bytes. measure
 * encodes the items once into a scratch stream to learn the length that precedes them. Any
 * exception escaping encode makes it return null.
 */
package app.book.io;

import app.cache.MenuNode;
import app.core.ItemList;
import app.model.ControlItem;
import app.model.ImageEntry;
import app.model.InfoItem;
import app.model.Item;
import app.model.LinkItem;
import app.model.LinkedText;
import app.model.OptionList;
import app.model.SelectItem;
import app.model.TextBuffer;
import app.model.TextNode;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class RecordEncoder {
	public final byte[] encode(MenuNode node) {
		ItemList items = node.getTags();
		ByteArrayOutputStream byteArrayOutputStream = null;
		DataOutputStream stream;
		try {
			byteArrayOutputStream = new ByteArrayOutputStream();
			stream = new DataOutputStream(byteArrayOutputStream);
			// A leading byte 1 and the int 1000 come first, then the node count 1 and the node
			// level 1.
			stream.writeByte(1);
			int size = 0;
			stream.writeInt(1000);
			stream.writeByte(1);
			stream.writeByte(1);
			stream.writeUTF(node.getTitle());
			stream.writeUTF(node.getSubtitle());
			stream.writeUTF(node.getUrl());
			stream.writeByte(node.getKind());

			// Stored data is written verbatim behind its own length, so no items are encoded in
			// this case.
			if (node.loadData() != null) {
				stream.writeInt(node.loadData().length);
				stream.write(node.loadData());
			} else {
				// The length covers the encoded items plus the five trailing zero bytes. For
				// example, items encoding to 37 bytes give a prefix of 42.
				size = measure(items);
				stream.writeInt(size + 5);
				Item item = null;
				for (int i = 0; i < items.size(); i++) {
					item = (Item) items.get(i);
					switch (item.type) {
					case 1:
						TextNode textNode = (TextNode) item;
						writeTypeOne(stream, textNode.layout, false, textNode.text);
						break;
					case 2:
						LinkedText link = (LinkedText) item;
						writeTypeTwo(stream, link.layout, link.text, link.anchor);
						break;
					case 3:
						ImageEntry image = (ImageEntry) item;
						// Urls starting with "local" or "http" are kept. Any other url is written
						// as an empty string, and writeTypeThree then adds an int 0 after it.
						if (image.url.startsWith("local"))
							writeTypeThree(stream, image.layout, image.url, image.title, image.subtitle, 0, null);
						else if (image.url.startsWith("http"))
							writeTypeThree(stream, image.layout, image.url, image.title, image.subtitle, 0, null);
						else
							writeTypeThree(stream, image.layout, "", image.title, image.subtitle, 0,
									null);
						break;
					case 4:
						LinkItem button = (LinkItem) item;
						writeTypeFour(stream, button.layout, button.text, button.url, button.style, button.kind, button.index);
						break;
					case 5:
						SelectItem select = (SelectItem) item;
						writeTypeFive(stream, select.layout, select.caption, select.selectedIndex, select.choices.length, select.choices);
						break;
					case 6:
						OptionList options = (OptionList) item;
						writeTypeSix(stream, options.layout, options.text, options.anchor, options.mode, options.options.length, options.options);
						break;
					case 7:
						InfoItem info = (InfoItem) item;
						writeTypeSeven(stream, info.label, info.value);
						break;
					case 8:
						ControlItem control = (ControlItem) item;
						// Kind 4 selects the overload that writes a UTF caption rather than an
						// align byte.
						if (control.kind != 0x04)
							writeTypeEight(stream, control.kind, control.align);
						else
							writeTypeEight(stream, control.kind, control.caption);
						break;
					case 9:
						TextBuffer textBuffer = (TextBuffer) item;
						writeTypeNine(stream, textBuffer.name, textBuffer.text);
						break;
					}
				}
				// These five zero bytes are counted in the size + 5 prefix, so the count here and
				// that constant must stay equal.
				stream.writeByte(0);
				stream.writeByte(0);
				stream.writeByte(0);
				stream.writeByte(0);
				stream.writeByte(0);
			}
		} catch (Exception e) {
			// This catch sees failures from encode's own writes and casts, such as a
			// ClassCastException when an item's type tag doesn't match its class, or a null image
			// url. Each writer catches exceptions inside itself.
			return null;
		}

		return byteArrayOutputStream.toByteArray();
	}

	/**
	 * The switch must stay identical to the one in encode, or the length prefix will not match the
	 * bytes that follow it.
	 */
	private static int measure(ItemList items) {
		ByteArrayOutputStream byteArrayOutputStream = null;
		DataOutputStream stream;
		byteArrayOutputStream = new ByteArrayOutputStream();
		stream = new DataOutputStream(byteArrayOutputStream);
		Item item = null;
		for (int i = 0; i < items.size(); i++) {
			item = (Item) items.get(i);
			switch (item.type) {
			case 1:
				TextNode textNode = (TextNode) item;
				writeTypeOne(stream, textNode.layout, false, textNode.text);
				break;
			case 2:
				LinkedText link = (LinkedText) item;
				writeTypeTwo(stream, link.layout, link.text, link.anchor);
				break;
			case 3:
				ImageEntry image = (ImageEntry) item;
				if (image.url.startsWith("local"))
					writeTypeThree(stream, image.layout, image.url, image.title, image.subtitle, 0, null);
				else if (image.url.startsWith("http"))
					writeTypeThree(stream, image.layout, image.url, image.title, image.subtitle, 0, null);
				else
					writeTypeThree(stream, image.layout, "", image.title, image.subtitle, 0, null);
				break;
			case 4:
				LinkItem button = (LinkItem) item;
				writeTypeFour(stream, button.layout, button.text, button.url, button.style, button.kind, button.index);
				break;
			case 5:
				SelectItem select = (SelectItem) item;
				writeTypeFive(stream, select.layout, select.caption, select.selectedIndex, select.choices.length, select.choices);
				break;
			case 6:
				OptionList options = (OptionList) item;
				writeTypeSix(stream, options.layout, options.text, options.anchor, options.mode, options.options.length, options.options);
				break;
			case 7:
				InfoItem info = (InfoItem) item;
				writeTypeSeven(stream, info.label, info.value);
				break;
			case 8:
				ControlItem control = (ControlItem) item;
				if (control.kind != 0x04)
					writeTypeEight(stream, control.kind, control.align);
				else
					writeTypeEight(stream, control.kind, control.caption);
				break;
			case 9:
				TextBuffer textBuffer = (TextBuffer) item;
				writeTypeNine(stream, textBuffer.name, textBuffer.text);
				break;
			}
		}
		// The scratch buffer's length is the exact byte count of all the item records.
		return byteArrayOutputStream.toByteArray().length;
	}

	/**
	 * writeUTF adds a two-byte length before the modified UTF-8 bytes. For example, text "Hi"
	 * gives 1 + 4 + 1 = 6 bytes. The italic argument is not written.
	 */
	private static void writeTypeOne(DataOutputStream dataOutputStream, byte align, boolean italic, String text) {
		try {
			dataOutputStream.writeByte(1);
			dataOutputStream.writeUTF(text);
			dataOutputStream.writeByte(align);
		} catch (IOException e) {
		}
	}

	/**
	 * A zero byte sits between the tag and the name.
	 */
	private static void writeTypeNine(DataOutputStream dataOutputStream, String name, String text) {
		try {
			dataOutputStream.writeByte(9);
			dataOutputStream.writeByte(0);
			dataOutputStream.writeUTF(name);
			dataOutputStream.writeUTF(text);
		} catch (IOException e) {
		}
	}

	/**
	 * The align byte comes last, after the text and url.
	 */
	private static void writeTypeTwo(DataOutputStream dataOutputStream, byte align, String text, String url) {
		try {
			dataOutputStream.writeByte(2);
			dataOutputStream.writeUTF(text);
			dataOutputStream.writeUTF(url);
			dataOutputStream.writeByte(align);
		} catch (IOException e) {
		}
	}

	/**
	 * The extra int 0 is written only when the url is empty, so a reader must check the url before
	 * reading the title.
	 */
	private static void writeTypeThree(DataOutputStream dataOutputStream, byte align, String url, String title, String subtitle,
			int kind, byte[] data) {
		try {
			dataOutputStream.writeByte(3);
			dataOutputStream.writeUTF(url);
			if (url.equals(""))
				dataOutputStream.writeInt(0);
			dataOutputStream.writeUTF(title);
			dataOutputStream.writeUTF(subtitle);
			dataOutputStream.writeByte(align);
		} catch (Exception e) {
		}
	}

	/**
	 * The kind byte is written before the style byte, which is the reverse of the parameter order.
	 * The int index follows them, and align comes last.
	 */
	private static void writeTypeFour(DataOutputStream dataOutputStream, byte align, String text, String url, byte style, byte kind, int index) {
		try {
			dataOutputStream.writeByte(4);
			dataOutputStream.writeUTF(text);
			dataOutputStream.writeUTF(url);
			dataOutputStream.writeByte(kind);
			dataOutputStream.writeByte(style);
			dataOutputStream.writeInt(index);
			dataOutputStream.writeByte(align);
		} catch (Exception e) {
		}
	}

	/**
	 * The align byte precedes the choices here. Each choice row must hold at least two strings,
	 * and count rows are written.
	 */
	private static void writeTypeFive(DataOutputStream dataOutputStream, byte align, String caption, int selectedIndex, int count,
			String[][] choices) {
		try {
			dataOutputStream.writeByte(5);
			dataOutputStream.writeUTF(caption);
			dataOutputStream.writeInt(selectedIndex);
			dataOutputStream.writeInt(count);
			dataOutputStream.writeByte(align);
			for (int i = 0; i < count; ++i) {
				dataOutputStream.writeUTF(choices[i][0]);
				dataOutputStream.writeUTF(choices[i][1]);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Unlike type five, this record puts the mode and count before the pairs and writes the align
	 * byte last.
	 */
	private static void writeTypeSix(DataOutputStream dataOutputStream, byte align, String text, String anchor, byte mode, int count,
			String[][] options) {
		try {
			dataOutputStream.writeByte(6);
			dataOutputStream.writeUTF(text);
			dataOutputStream.writeUTF(anchor);
			dataOutputStream.writeByte(mode);
			dataOutputStream.writeInt(count);
			for (int i = 0; i < count; ++i) {
				dataOutputStream.writeUTF(options[i][0]);
				dataOutputStream.writeUTF(options[i][1]);
			}
			dataOutputStream.writeByte(align);
		} catch (Exception e) {
		}
	}

	/**
	 * This record has no align byte, only two strings.
	 */
	private static void writeTypeSeven(DataOutputStream dataOutputStream, String label, String value) {
		try {
			dataOutputStream.writeByte(7);
			dataOutputStream.writeUTF(label);
			dataOutputStream.writeUTF(value);
		} catch (Exception e) {
		}
	}

	/**
	 * For kinds other than 4 the record is three bytes long: the tag, the kind and the align byte.
	 */
	private static void writeTypeEight(DataOutputStream dataOutputStream, byte kind, byte align) {
		try {
			dataOutputStream.writeByte(8);
			dataOutputStream.writeByte(kind);
			dataOutputStream.writeByte(align);
		} catch (Exception e) {
		}
	}

	// Type-8 record of kind 4 carries a caption string instead of a second byte
	private static void writeTypeEight(DataOutputStream dataOutputStream, byte kind, String caption) {
		try {
			dataOutputStream.writeByte(8);
			dataOutputStream.writeByte(kind);
			dataOutputStream.writeUTF(caption);
		} catch (Exception e) {
		}
	}

}
