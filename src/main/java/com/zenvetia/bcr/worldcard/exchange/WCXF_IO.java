package com.zenvetia.bcr.worldcard.exchange;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;
import android.util.Xml;

import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.Group;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Reads and writes the app's own card exchange file (.wcxf, also used for .wcbk backups): UTF-8
 * XML that keeps every field of a card, its categories by name and, unless left out, its front,
 * rear and profile images.
 *
 * <pre>
 * &lt;WCXF version="1" records="2"&gt;
 *   &lt;Card ID="..." CreateTime="..." RecognizedTime="..." FrontRecogLang="..." RearRecogLang="..."
 *         LastAction="0" LastActionTime="..."&gt;
 *     &lt;Group ID="101" Name="Clients"/&gt;
 *     &lt;Field Type="6" Subtype="601" Source="0" ValueType="1"&gt;
 *       &lt;Value&gt;+886 2 1234 5678&lt;/Value&gt;
 *       &lt;Data Index="1"&gt;...&lt;/Data&gt;      (only the non-empty data slots)
 *     &lt;/Field&gt;
 *     &lt;Image Side="Front"&gt;(base64 JPEG)&lt;/Image&gt;   (Front, Rear, Profile)
 *   &lt;/Card&gt;
 * &lt;/WCXF&gt;
 * </pre>
 *
 * Field types are the in-memory ones of CardModel.mNormalizedFields (100 company, 104 birthday,
 * 105 nickname...). Group IDs up to 100 are the fixed categories; other categories are matched by
 * name on import and created when missing.
 */
public class WCXF_IO {

	/**
	 * "what" of the progress messages; arg1 is the percent done.
	 */
	private static final int MESSAGE_PROGRESS = 1000;

	private static final String VERSION = "1";
	private static final String[] IMAGE_SIDES = {"Front", "Rear", "Profile"};

	/**
	 * Writes the existing cards of cardIDs to path; with isWithoutImage the images are left out.
	 * handler (may be null) gets arg1 = percent of the cards written. Returns the number of cards
	 * written, or -1 when the file can't be written.
	 */
	public static int exportWCXF(Context context, ArrayList<String> cardIDs, boolean isWithoutImage, Handler handler, String path) {
		ArrayList<String> existing = new ArrayList<String>();
		for (String cardID : cardIDs) {
			if (Card.queryCardExist(cardID, 1)) {
				existing.add(cardID);
			}
		}
		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(out, "UTF-8");
			serializer.startDocument("UTF-8", null);
			serializer.startTag(null, "WCXF");
			serializer.attribute(null, "version", VERSION);
			serializer.attribute(null, "records", String.valueOf(existing.size()));
			for (int i = 0; i < existing.size(); i++) {
				writeCard(serializer, Card.queryCompletedCard(context, existing.get(i)), isWithoutImage);
				if (handler != null) {
					handler.obtainMessage(MESSAGE_PROGRESS, (i + 1) * 100 / existing.size(), 0).sendToTarget();
				}
			}
			serializer.endTag(null, "WCXF");
			serializer.endDocument();
			return existing.size();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			file.delete();
			return -1;
		}
	}

	/**
	 * The number of cards the file says it holds; 0 when it is not an exchange file.
	 */
	public static int getWCXFRecordNumber(String path) {
		try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);
			if (parser.nextTag() == XmlPullParser.START_TAG && parser.getName().equals("WCXF")) {
				return Integer.parseInt(parser.getAttributeValue(null, "records"));
			}
		} catch (IOException | XmlPullParserException | RuntimeException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Adds the cards of the file as new cards (a card whose ID is taken gets a new one). With
	 * isKeepGroup a card keeps the categories it had (missing ones are created); groupID, when it
	 * is a category (above 1, not 100 unfiled), is added too; a card left in no category goes to
	 * unfiled (100). With isImportImage the images are saved. handler (may be null) gets arg1 =
	 * percent of the cards read. Returns 0 when every card was saved, -1 when the file can't be
	 * read, -2 when a card could not be saved.
	 */
	public static int importWCXF(Context context, Handler handler, String path, int groupID, boolean isImportImage, boolean isKeepGroup) {
		int total = getWCXFRecordNumber(path);
		if (total <= 0) {
			return -1;
		}
		ArrayList<GroupModel> categories = Group.queryGroups(context);
		int result = 0;
		int count = 0;
		try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "WCXF");
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				if (!parser.getName().equals("Card")) {
					skip(parser);
					continue;
				}
				ArrayList<GroupModel> fileGroups = new ArrayList<GroupModel>();
				String[] images = new String[IMAGE_SIDES.length];
				CardModel card = readCard(parser, fileGroups, images);
				if (!StringUtil.isValid(card.mID) || card.mID.contains("/") || card.mID.contains("\\")
						|| Card.queryCardExist(card.mID, 1)) {
					card.mID = CardModelManager.createUniqueID(10);
				}
				card.mGroups = mapGroups(categories, isKeepGroup ? fileGroups : new ArrayList<GroupModel>(), groupID);
				if (isImportImage) {
					saveImages(card.mID, images);
				}
				if (!Card.insertCompletedCard(context, card, false, true, false)) {
					result = -2;
				}
				count++;
				if (handler != null) {
					handler.obtainMessage(MESSAGE_PROGRESS, Math.min(count * 100 / total, 100), 0).sendToTarget();
				}
			}
		} catch (IOException | XmlPullParserException | RuntimeException e) {
			e.printStackTrace();
			return -1;
		}
		return result;
	}

	/* ---------------------------------------------------------------- writing */

	private static void writeCard(XmlSerializer serializer, CardModel card, boolean isWithoutImage) throws IOException {
		serializer.startTag(null, "Card");
		attribute(serializer, "ID", card.mID);
		attribute(serializer, "CreateTime", card.mCreatedTime);
		attribute(serializer, "RecognizedTime", card.mRecognizedTime);
		attribute(serializer, "FrontRecogLang", card.mFrontRecognizedLang);
		attribute(serializer, "RearRecogLang", card.mRearRecognizedLang);
		attribute(serializer, "LastAction", String.valueOf(card.mLastAction));
		attribute(serializer, "LastActionTime", card.mLastActionTime);
		for (GroupModel group : card.mGroups) {
			serializer.startTag(null, "Group");
			attribute(serializer, "ID", String.valueOf(group.mID));
			attribute(serializer, "Name", group.mNameExt);
			serializer.endTag(null, "Group");
		}
		for (int ordinal = 0; ordinal < card.mNormalizedFields.size(); ordinal++) {
			int type = CardModelManager.getFieldTypeByNormalizedFieldsOrdinal(ordinal);
			// the extension marker (102) is made again when the card is saved
			if (type == 102) {
				continue;
			}
			for (CardFieldModel field : card.mNormalizedFields.get(ordinal)) {
				serializer.startTag(null, "Field");
				attribute(serializer, "Type", String.valueOf(type));
				attribute(serializer, "Subtype", String.valueOf(field.mSubtype));
				attribute(serializer, "Source", String.valueOf(field.mSource));
				attribute(serializer, "ValueType", String.valueOf(field.mValueType));
				text(serializer, "Value", field.mValue);
				for (int i = 0; i < field.mData.length; i++) {
					// company slots 0, 3 and 5 hold row IDs of this database only
					if (type == 100 && (i == 0 || i == 3 || i == 5)) {
						continue;
					}
					if (StringUtil.isNotEmpty(field.mData[i])) {
						serializer.startTag(null, "Data");
						serializer.attribute(null, "Index", String.valueOf(i));
						serializer.text(clean(field.mData[i]));
						serializer.endTag(null, "Data");
					}
				}
				serializer.endTag(null, "Field");
			}
		}
		if (!isWithoutImage) {
			String[] paths = imagePaths(card.mID);
			for (int i = 0; i < IMAGE_SIDES.length; i++) {
				byte[] bytes = FileUtil.readBytesFromFile(paths[i]);
				if (bytes != null) {
					serializer.startTag(null, "Image");
					serializer.attribute(null, "Side", IMAGE_SIDES[i]);
					serializer.text(Base64.encodeToString(bytes, Base64.NO_WRAP));
					serializer.endTag(null, "Image");
				}
			}
		}
		serializer.endTag(null, "Card");
	}

	private static void attribute(XmlSerializer serializer, String name, String value) throws IOException {
		if (value != null) {
			serializer.attribute(null, name, clean(value));
		}
	}

	private static void text(XmlSerializer serializer, String tag, String value) throws IOException {
		serializer.startTag(null, tag);
		serializer.text(clean(StringUtil.filterNull(value)));
		serializer.endTag(null, tag);
	}

	/**
	 * Drops the characters XML 1.0 can't hold (control characters other than tab and line
	 * breaks, and U+FFFE/U+FFFF).
	 */
	private static String clean(String text) {
		StringBuilder builder = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if ((c >= 0x20 && c < 0xfffe) || c == '\t' || c == '\n' || c == '\r') {
				builder.append(c);
			}
		}
		return builder.toString();
	}

	private static String[] imagePaths(String cardID) {
		return new String[]{ImageManager.getCardImagePath(cardID, true), ImageManager.getCardImagePath(cardID, false),
				ImageManager.getProfileImagePath(cardID)};
	}

	/* ---------------------------------------------------------------- reading */

	/**
	 * Reads one Card element (the parser is on its start tag and ends on its end tag). Its groups
	 * go to groups and its base64 images (by IMAGE_SIDES) to images.
	 */
	private static CardModel readCard(XmlPullParser parser, ArrayList<GroupModel> groups, String[] images)
			throws IOException, XmlPullParserException {
		CardModel card = new CardModel();
		card.mID = parser.getAttributeValue(null, "ID");
		card.mCreatedTime = parser.getAttributeValue(null, "CreateTime");
		card.mRecognizedTime = parser.getAttributeValue(null, "RecognizedTime");
		card.mFrontRecognizedLang = parser.getAttributeValue(null, "FrontRecogLang");
		card.mRearRecognizedLang = parser.getAttributeValue(null, "RearRecogLang");
		card.mLastAction = toInt(parser.getAttributeValue(null, "LastAction"));
		card.mLastActionTime = parser.getAttributeValue(null, "LastActionTime");
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			switch (parser.getName()) {
				case "Group": {
					GroupModel group = new GroupModel();
					group.mID = toInt(parser.getAttributeValue(null, "ID"));
					group.mNameExt = parser.getAttributeValue(null, "Name");
					groups.add(group);
					skip(parser);
					break;
				}
				case "Field":
					readField(parser, card);
					break;
				case "Image": {
					String side = parser.getAttributeValue(null, "Side");
					String data = parser.nextText();
					for (int i = 0; i < IMAGE_SIDES.length; i++) {
						if (IMAGE_SIDES[i].equals(side)) {
							images[i] = data;
						}
					}
					break;
				}
				default:
					skip(parser);
					break;
			}
		}
		return card;
	}

	private static void readField(XmlPullParser parser, CardModel card) throws IOException, XmlPullParserException {
		int type = toInt(parser.getAttributeValue(null, "Type"));
		int ordinal = -1;
		for (int i = 0; i < card.mNormalizedFields.size(); i++) {
			if (CardModelManager.getFieldTypeByNormalizedFieldsOrdinal(i) == type) {
				ordinal = i;
			}
		}
		CardFieldModel field = ordinal < 0 ? new CardFieldModel() : CardModelManager.createDefaultNormalizedField(ordinal);
		field.mCardID = card.mID;
		field.mSubtype = toInt(parser.getAttributeValue(null, "Subtype"));
		field.mSource = toInt(parser.getAttributeValue(null, "Source"));
		field.mValueType = toInt(parser.getAttributeValue(null, "ValueType"));
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			if (parser.getName().equals("Value")) {
				field.mValue = parser.nextText();
			} else if (parser.getName().equals("Data")) {
				int index = toInt(parser.getAttributeValue(null, "Index"));
				String value = parser.nextText();
				if (index >= 0 && index < field.mData.length) {
					field.mData[index] = value;
				}
			} else {
				skip(parser);
			}
		}
		if (ordinal >= 0) {
			card.mNormalizedFields.get(ordinal).add(field);
		}
	}

	private static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
		int depth = 1;
		while (depth > 0) {
			int event = parser.next();
			if (event == XmlPullParser.START_TAG) {
				depth++;
			} else if (event == XmlPullParser.END_TAG) {
				depth--;
			} else if (event == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("unexpected end of file");
			}
		}
	}

	private static int toInt(String value) {
		try {
			return Integer.parseInt(StringUtil.filterNull(value).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * The card's categories in this database: fixed ones (up to 100) that exist here, other ones
	 * by name (created when missing, and added to categories), then groupID. Unfiled (100) is
	 * kept only for a card in no other category besides favorites and unverified, and given to
	 * such a card when it has none.
	 */
	private static ArrayList<GroupModel> mapGroups(ArrayList<GroupModel> categories, ArrayList<GroupModel> fileGroups,
			int groupID) {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (GroupModel fileGroup : fileGroups) {
			int id = -1;
			if (fileGroup.mID > 1 && fileGroup.mID <= 100) {
				if (Group.queryGroupExist(fileGroup.mID)) {
					id = fileGroup.mID;
				}
			} else if (fileGroup.mID > 100 && StringUtil.isValid(fileGroup.mNameExt)) {
				id = findOrCreateCategory(categories, fileGroup.mNameExt);
			}
			if (id > 0 && !ids.contains(id)) {
				ids.add(id);
			}
		}
		if (groupID > 1 && groupID != 100 && !ids.contains(groupID)) {
			ids.add(groupID);
		}
		boolean filed = false;
		for (int id : ids) {
			if (id != 2 && id != 3 && id != 100) {
				filed = true;
			}
		}
		if (filed) {
			ids.remove(Integer.valueOf(100));
		} else if (!ids.contains(100)) {
			ids.add(100);
		}
		ArrayList<GroupModel> groups = new ArrayList<GroupModel>();
		for (int id : ids) {
			GroupModel group = new GroupModel();
			group.mID = id;
			groups.add(group);
		}
		return groups;
	}

	private static int findOrCreateCategory(ArrayList<GroupModel> categories, String name) {
		for (GroupModel category : categories) {
			if (category.mID > 100 && name.equals(category.mNameExt)) {
				return category.mID;
			}
		}
		GroupModel category = new GroupModel();
		category.mID = Math.max(Group.getMaxGroupID() + 1, 101);
		category.mNameExt = name;
		// the stored name is the shown name made unique with the time
		category.mName = name + System.currentTimeMillis();
		if (!Group.insertGroup(category)) {
			return -1;
		}
		categories.add(category);
		return category.mID;
	}

	private static void saveImages(String cardID, String[] images) {
		String[] paths = imagePaths(cardID);
		for (int i = 0; i < images.length; i++) {
			if (images[i] == null) {
				continue;
			}
			try {
				byte[] bytes = Base64.decode(images[i], Base64.DEFAULT);
				new File(paths[i]).getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(paths[i])) {
					out.write(bytes);
				}
			} catch (IllegalArgumentException | IOException e) {
				e.printStackTrace();
			}
		}
	}
}
