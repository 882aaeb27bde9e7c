/*
 * Runs the network worker for a game client. UI code calls the send methods, which build binary
 * payloads and queue them as Packets. The run loop posts one packet at a time over HTTP to one of
 * three endpoints and hands the reply to processPacket. Replies are decoded field by field in a
 * fixed order: 4-byte ints go through MainApp.bytesToInt, and strings carry either a one-byte or a
 * 4-byte length. The handlers then rebuild the shared MainApp.view scene, the resource cache, the
 * script engine, the battle canvas or the card game, and switch screens. When the queue is empty
 * the loop makes its own traffic: a scene update while the map is drawn, or a card poll while
 * awaitingReply is set.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class ServerThread extends Thread {
	/**
	 * Outgoing requests waiting to be posted, oldest first. run takes element 0 on each pass, and
	 * enqueue either appends to the queue or replaces all of it, depending on the packet code.
	 */
	private Vector pendingPackets;
	/**
	 * Private and only ever set to true, so once the thread is started the loop runs for the life
	 * of the thread.
	 */
	private boolean running;
	/**
	 * Counts loop passes. In battle state only every fourth pass sends a scene update. The counter
	 * wraps to zero at 99999999, well before int overflow.
	 */
	private int tickCounter;
	/**
	 * HTTP transport for every request. The value returned by send replaces the packet's payload
	 * before processPacket reads it.
	 */
	private HttpClient session;
	/**
	 * True while a card game runs. It makes the idle loop send a card poll instead of a scene
	 * update.
	 */
	private boolean awaitingReply;
	/**
	 * Session token read from the scene-enter reply. Most in-game requests append it with a
	 * one-byte length. It stays empty until the first scene load.
	 */
	private String userId;
	/**
	 * Follow-up script lines delivered when a card game ends; resumePending replays them.
	 */
	private String[] pendingScripts = null;
	/**
	 * Consecutive failed loop passes. It is reset after every pass that completes, and handleError
	 * reads it so that periodic requests can fail a few times before the session is reset.
	 */
	private int errorCount = 0;
	/**
	 * Script lines still to be sent, released one per choices reply by sendNextCommand. It is
	 * cleared whenever a session-level request replaces the queue.
	 */
	private Vector pendingCommands = new Vector();

	public ServerThread() {
		this.pendingPackets = new Vector();
		this.running = false;
		this.session = new HttpClient();
		this.tickCounter = 0;
		this.awaitingReply = false;
		this.userId = "";
	}

	/**
	 * Guarded by running because Thread.start throws if it is called twice on the same thread.
	 */
	public void startWorker() {
		if (this.running)
			return;
		this.running = true;
		start();
	}

	/**
	 * Routes a new request by its code. Every payload except code 15 passes through
	 * MainApp.decrypt before it is queued. processPacket applies the same call to the reply, so
	 * code 15 is sent and received untransformed.
	 */
	public void enqueue(Packet packet) {
		if (packet.code != 15)
			packet.payload = MainApp.decrypt(packet.payload);
		switch (packet.code) {
		case 1:
		case 9:
		case 13:
		case 14:
		case 17:
		case 19:
			this.pendingPackets.addElement(packet);
			break;
		// Login, logout, registration, character creation, version, enter-world and account
		// requests supersede everything. Queued requests and pending script commands are dropped
		// so this one is sent next.
		case 2:
		case 4:
		case 5:
		case 6:
		case 15:
		case 16:
		case 20:
		case 21:
			pendingCommands.removeAllElements();
			synchronized (this.pendingPackets) {
				this.pendingPackets.removeAllElements();
				this.pendingPackets.addElement(packet);
			}
			break;
		// Chat, battle-result and trade requests raise the scene's showHint flag. processPacket
		// lowers it once the matching reply is handled. While it is raised, dispatchPacket will
		// not start a new battle.
		case 7:
		case 8:
		case 18:
			this.pendingPackets.addElement(packet);
			if (MainApp.view.scene != null)
				MainApp.view.scene.showHint = true;
			System.out.println("add event request msg fin");
			break;
		case 11:
		case 12:
			this.pendingPackets.addElement(packet);
			break;
		// Codes not listed, such as 3 or 10, are silently dropped.
		default:
			break;
		}
	}

	/**
	 * Builds the periodic code 1 update. Layout: opcode 2; a flag byte that is 1 only in view
	 * state 6; hero id, map id and the hero's base x and y as ints; a chat block with a 4-byte
	 * length; and the session token with a one-byte length.
	 */
	public void sendSceneState(StageView scene) throws IOException {
		ByteArrayOutputStream r = new ByteArrayOutputStream();
		r.write(2);
		r.write(MainApp.view.state == 6 ? 1 : 0);
		r.write(MainApp.intToBytes(scene.hero.id));
		r.write(MainApp.intToBytes(scene.mapId));
		r.write(MainApp.intToBytes(scene.hero.baseX));
		r.write(MainApp.intToBytes(scene.hero.baseY));
		StringBuffer sb = new StringBuffer();
		// Drains every queued outgoing chat entry into one string of y and name fields, each
		// followed by the separator. Entries (7,"hi") and (0,"yo") give 7〖hi〖0〖yo〖. Each entry is
		// removed as it is written, so it is sent once.
		while (MainApp.view.outgoingChat.size() > 0) {
			Point tag = (Point) MainApp.view.outgoingChat.elementAt(0);
			sb.append(tag.y);
			sb.append("〖");
			sb.append(tag.name);
			sb.append("〖");
			MainApp.view.outgoingChat.removeElementAt(0);
		}
		byte[] tempBuffer = MainApp.stringToBytes(sb.toString());
		sb = null;
		r.write(MainApp.intToBytes(tempBuffer.length));
		r.write(tempBuffer);
		tempBuffer = null;
		byte[] userId = MainApp.stringToBytes(this.userId);
		// The token length is written as a single byte, so the token must stay under 256 bytes.
		r.write(userId.length);
		r.write(userId);
		enqueue(new Packet(1, r.toByteArray()));
		r.close();
	}

	/**
	 * Decodes replies to codes 1, 13 and 14, which share a two-byte header of state code and sub
	 * code. Sub codes 1 to 10 go to specialised readers that re-read the payload from its start; 7
	 * and 8 are accepted and ignored. Sub code 0 is the world update, handled inline.
	 */
	private void dispatchPacket(Packet packet) throws Exception {
		int i, j, k;
		StageView scene = MainApp.view.scene;
		ByteArrayInputStream stream = new ByteArrayInputStream(packet.payload);
		byte[] buffer = new byte[4];
		byte[] tempBuffer = null;
		Vector tempSprites = new Vector();
		Vector missingIds = new Vector();
		int stateCode = stream.read();
		int subCode = stream.read();
		Point tag;
		if (stateCode == 0 && subCode == 2) {
			// A battle offer starts only when the map view is on screen, in state 1, and not
			// waiting on a chat, battle or trade reply. In every other case the client answers
			// with sendAck instead.
			if (Display.getDisplay(MainApp.instance).getCurrent() != MainApp.view)
				sendAck(MainApp.heroId);
			else if (MainApp.view.state != 1 || MainApp.view.scene.showHint)
				sendAck(MainApp.heroId);
			else
				startBattle(packet, false);
			return;
		}
		else if (stateCode == 0 && subCode == 1) {
			handleScriptLoad(packet);
			return;
		}
		else if (stateCode == 0 && subCode == 3) {
			handleCardGameStart(packet);
			return;
		}
		else if (stateCode == 0 && subCode == 4) {
			handleCardHand(packet);
			return;
		}
		else if (stateCode == 0 && subCode == 5) {
			handleCardBoard(packet);
			return;
		}
		else if (stateCode == 0 && subCode == 6) {
			handleCardGameEnd(packet);
			return;
		}
		else if (stateCode == 0 && subCode == 7) {
			return;
		}
		else if (stateCode == 0 && subCode == 8) {
			return;
		}
		else if (stateCode == 0 && subCode == 9) {
			startBattle(packet, true);
			return;
		}
		else if (stateCode == 0 && subCode == 10) {
			handleTutorialTurn(packet);
			return;
		}
		// 更新其他玩家信息
		else if (stateCode == 0 && subCode == 0) {
			// A world update needs a scene to merge into. Without one the whole payload is
			// dropped.
			if (scene == null)
				return;
			// Reads the hero's overlay id. Unknown ids go into missingIds so they can be requested
			// once the whole reply is parsed.
			stream.read(buffer);
			scene.hero.overlayId = MainApp.bytesToInt(buffer);
			if (scene.hero.overlayId > 0) {
				scene.hero.overlaySprite = StageView.findById(scene.hero.overlayId, scene.extras);
				if (scene.hero.overlaySprite == null)
					missingIds.addElement(new Integer(scene.hero.overlayId));
			} else
				scene.hero.overlaySprite = null;
			stream.read(buffer);
			j = MainApp.bytesToInt(buffer);
			// Each listed actor is parsed into a fresh object rather than straight into the scene,
			// so the merge below can tell which existing actors are still present.
			for (i = 0; i < j; i++) {
				MapObject newobj = new MapObject();
				this.readActorInfo(newobj, stream, scene, missingIds);
				tempSprites.addElement(newobj);
			}
			// 读取聊天信息
			stream.read(buffer);
			i = MainApp.bytesToInt(buffer);
			if (i > 0) {
				// checkLength turns a corrupt length into an IOException before allocation,
				// instead of creating a huge array.
				tempBuffer = new byte[checkLength(i, stream)];
				stream.read(tempBuffer);
				// Fields are taken in triples of y, x and text. parts.length / 3 drops any
				// incomplete trailing triple, so 7 parts yield 2 messages.
				String[] parts = MainApp.split(MainApp.bytesToString(tempBuffer), "〖");
				Integer w = null;
				i = parts.length / 3;
				for (j = 0; j < i; j++) {
					tag = new Point();
					tag.y = Integer.parseInt(parts[(j * 3)]);
					tag.x = Integer.parseInt(parts[(j * 3 + 1)]);
					tag.name = parts[(j * 3 + 2)];
					// Each message is wrapped to 240 pixels in MainApp.font. Every wrapped line is
					// stored with the colour derived from tag.x.
					String[] wrapped = MainApp.wrapText(tag.name, 240,
							MainApp.font);
					w = new Integer(MainApp.colorOf(tag.x));
					for (k = 0; k < wrapped.length; k++) {
						// The chat log holds at most 50 lines. The oldest line and its colour are
						// removed together so the two vectors stay index-aligned. scrollPos drops
						// by one when it is 14 or more, to follow the shift.
						if (MainApp.view.lines.size() >= 50) {
							MainApp.view.lines.removeElementAt(0);
							MainApp.view.lineColors.removeElementAt(0);
							if (MainApp.view.scrollPos >= 14)
								MainApp.view.scrollPos--;
						}
						MainApp.view.lines.addElement(wrapped[k]);
						MainApp.view.lineColors.addElement(w);
						// Lines whose x exceeds 10000 are also copied into StageView's pending
						// buffers, which are capped at 50 in the same way.
						if (tag.x > 10000) {
							if (StageView.pendingLines.size() >= 50) {
								StageView.pendingLines.removeElementAt(0);
								StageView.pendingColors.removeElementAt(0);
							}
							StageView.pendingLines.addElement(wrapped[k]);
							StageView.pendingColors.addElement(w);
						}
					}
					// When y equals the hero id and x exceeds 10000, the tag goes to
					// privateMessages. Otherwise, unless x is the hero id and y exceeds 10000, a
					// message with x of 10000 or less joins the on-map queue. All other messages
					// stay only in the log.
					if (tag.y == scene.hero.id
							&& tag.x > 10000) {
						if (MainApp.view.privateMessages.size() >= 50)
							MainApp.view.privateMessages.removeElementAt(0);
						MainApp.view.privateMessages.addElement(tag);
					} else if (tag.x != scene.hero.id || tag.y <= 10000) {
						if (tag.x > 10000)
							continue;
						// The on-map queue and its duration list are trimmed together so their
						// indices match. Every message gets the same fixed duration value.
						if (StageView.messageQueue.size() >= 50) {
							StageView.messageQueue.removeElementAt(0);
							StageView.messageDurations.removeElementAt(0);
						}
						StageView.messageQueue.addElement(tag.name);
						StageView.messageDurations
								.addElement(new Integer(16777215));

					}
				}
			}
			stream.close();
			i = 0;

			MapObject actor1;
			// Merge step: each existing actor is matched by id against the fresh list. A match
			// copies targets, marker and sprite references but keeps the actor's current base
			// position, and is removed from the fresh list. An actor with no match is removed from
			// the scene, which is why i advances only when k is 1.
			while (i < scene.sprites.size()) {
				actor1 = (MapObject) scene.sprites.elementAt(i);
				k = 0;
				for (j = 0; j < tempSprites.size(); j++) {
					MapObject actor2 = (MapObject) tempSprites.elementAt(j);
					if (actor1.id != actor2.id)
						continue;
					actor1.targetX = actor2.targetX;
					actor1.targetY = actor2.targetY;
					actor1.markerType = actor2.markerType;
					actor1.overlaySprite = actor2.overlaySprite;
					actor1.overlayId = actor2.overlayId;
					actor1.sprite = actor2.sprite;
					actor1.spriteId = actor2.spriteId;
					actor1.hoverSprite = actor2.hoverSprite;
					actor1.hoverSpriteId = actor2.hoverSpriteId;
					tempSprites.removeElementAt(j);
					k = 1;
					break;
				}
				if (k != 0)
					i++;
				else
					scene.sprites.removeElementAt(i);
			}

			// Actors left in the fresh list are new. Their base stays equal to their target, so
			// they appear directly at their position.
			while (tempSprites.size() > 0) {
				actor1 = (MapObject) tempSprites.elementAt(0);
				actor1.baseX = actor1.targetX;
				actor1.baseY = actor1.targetY;
				scene.sprites.addElement(actor1);
				tempSprites.removeElementAt(0);
			}
			// Requests all unknown sprite ids in one code 9 packet, whose reply handleDataFiles
			// stores in scene.extras for later lookups. Duplicates are not removed. The count goes
			// out as one byte.
			if (missingIds.size() > 0) {
				int[] assetIds = new int[missingIds.size()];
				for (i = 0; i < assetIds.length; i++)
					assetIds[i] = ((Integer) missingIds.elementAt(i))
							.intValue();
				tempBuffer = null;
				sendIdList(assetIds);
				assetIds = null;
			}
		}

	}

	/**
	 * Reads one actor record in wire order: id; kind byte; label; target x and y, copied into the
	 * base position; three sprite ids; command; speed byte; marker byte. Positive sprite ids are
	 * resolved in scene.extras, and unresolved ones are appended to missing. A non-positive
	 * overlay id clears the overlay, while non-positive sprite or hover ids leave those fields
	 * untouched.
	 */
	private void readActorInfo(MapObject actor, ByteArrayInputStream stream,
			StageView scene, Vector missing) throws Exception {
		byte[] buffer = new byte[4];
		byte[] nameBytes = null;
		stream.read(buffer);
		actor.id = MainApp.bytesToInt(buffer);
		actor.kind = stream.read();
		nameBytes = new byte[stream.read()];
		stream.read(nameBytes);
		actor.label = MainApp.bytesToString(nameBytes);
		stream.read(buffer);
		actor.targetX = MainApp.bytesToInt(buffer);
		actor.baseX = actor.targetX;
		stream.read(buffer);
		actor.targetY = MainApp.bytesToInt(buffer);
		actor.baseY = actor.targetY;
		stream.read(buffer);
		actor.spriteId = MainApp.bytesToInt(buffer);
		if (actor.spriteId > 0) {
			actor.sprite = StageView.findById(actor.spriteId, scene.extras);
			if (actor.sprite == null)
				missing.addElement(new Integer(actor.spriteId));
		}
		stream.read(buffer);
		actor.hoverSpriteId = MainApp.bytesToInt(buffer);
		if (actor.hoverSpriteId > 0) {
			actor.hoverSprite = StageView.findById(actor.hoverSpriteId,
					scene.extras);
			if (actor.hoverSprite == null)
				missing.addElement(new Integer(actor.hoverSpriteId));
		}
		stream.read(buffer);
		actor.overlayId = MainApp.bytesToInt(buffer);
		if (actor.overlayId > 0) {
			actor.overlaySprite = StageView.findById(actor.overlayId,
					scene.extras);
			if (actor.overlaySprite == null)
				missing.addElement(new Integer(actor.overlayId));
		} else
			actor.overlaySprite = null;
		nameBytes = new byte[stream.read()];
		stream.read(nameBytes);
		actor.command = MainApp.bytesToString(nameBytes);
		actor.speed = stream.read();
		actor.markerType = stream.read();
		return;
	}

	/**
	 * Builds a battle from an offer (sub code 2, or choices sub code 3) or from a tutorial (sub
	 * code 9). After the two header bytes come difficulty and agility bytes, then the player's hp,
	 * max hp, mp, max mp, attack and defense as ints.
	 */
	private void startBattle(Packet packet, boolean tutorial) throws Exception {
		ByteArrayInputStream incoming = new ByteArrayInputStream(packet.payload);
		byte[] tempBuffer = new byte[4];
		byte[] textBytes;
		int i = 0;
		String[] parts;
		incoming.read();
		incoming.read();
		int difficulty = incoming.read();
		int agility = incoming.read();
		incoming.read(tempBuffer);
		int hp = MainApp.bytesToInt(tempBuffer);
		incoming.read(tempBuffer);
		int maxHp = MainApp.bytesToInt(tempBuffer);
		incoming.read(tempBuffer);
		int mp = MainApp.bytesToInt(tempBuffer);
		incoming.read(tempBuffer);
		int maxMp = MainApp.bytesToInt(tempBuffer);
		incoming.read(tempBuffer);
		int attack = MainApp.bytesToInt(tempBuffer);
		incoming.read(tempBuffer);
		int defense = MainApp.bytesToInt(tempBuffer);
		ListPanel player = new ListPanel(agility, hp, maxHp, mp, maxMp, attack, defense);
		player.skills = new Vector();
		// Skill list: a count byte, then per skill a name, type byte, mp cost int, all-targets
		// byte, power int, rate int, and a |-separated list of image names. If any image fails to
		// load, the skill gets no frames at all rather than a partial set.
		int j = incoming.read();
		for (i = 0; i < j; i++) {
			textBytes = new byte[incoming.read()];
			incoming.read(textBytes);
			String name = MainApp.bytesToString(textBytes);
			int type = incoming.read();
			incoming.read(tempBuffer);
			int mpCost = MainApp.bytesToInt(tempBuffer);
			int allTargets = incoming.read();
			incoming.read(tempBuffer);
			int power = MainApp.bytesToInt(tempBuffer);
			incoming.read(tempBuffer);
			int rate = MainApp.bytesToInt(tempBuffer);
			int k = incoming.read();
			Image[] frames;
			if (k > 0) {
				textBytes = new byte[k];
				incoming.read(textBytes);
				parts = MainApp.split(MainApp.bytesToString(textBytes),
						"|");
				frames = new Image[parts.length];
				try {
					for (k = 0; k < parts.length; k++)
						frames[k] = MainApp.cache.getImage(parts[k]);
				} catch (Exception e3) {
					frames = new Image[0];
				}
			} else
				frames = new Image[0];
			FrameSet skill = new FrameSet(name, type, rate, mpCost, allTargets, power,
					frames);
			player.skills.addElement(skill);
		}

		// Enemy units follow with their stats and an icon name. Icons are looked up only after
		// readImages, because the image block comes after the unit list in the payload.
		int k = incoming.read();
		MenuItem[] units = new MenuItem[k];
		String[] iconPaths = new String[k];
		for (i = 0; i < k; i++) {
			textBytes = new byte[incoming.read()];
			incoming.read(textBytes);
			String name = MainApp.bytesToString(textBytes);
			incoming.read(tempBuffer);
			int id = MainApp.bytesToInt(tempBuffer);
			int unitAgility = incoming.read();
			incoming.read(tempBuffer);
			int unitHp = MainApp.bytesToInt(tempBuffer);
			incoming.read(tempBuffer);
			int unitMaxHp = MainApp.bytesToInt(tempBuffer);
			incoming.read(tempBuffer);
			int unitAttack = MainApp.bytesToInt(tempBuffer);
			incoming.read(tempBuffer);
			int unitDefense = MainApp.bytesToInt(tempBuffer);
			textBytes = new byte[incoming.read()];
			incoming.read(textBytes);
			iconPaths[i] = MainApp.bytesToString(textBytes);
			units[i] = new MenuItem(name, id, unitAgility, unitHp, unitMaxHp, unitAttack,
					unitDefense, null);
		}
		readImages(incoming, MainApp.cache);
		for (i = 0; i < k; i++)
			units[i].icon = MainApp.cache.getImage(iconPaths[i]);
		iconPaths = null;
		// Scripts are paused and reset and the view moves to state 5 before the battle canvas
		// takes the screen. From then on the idle loop sends scene updates only every fourth pass.
		MainApp.script.pauseScript();
		MainApp.view.pendingKey = 0;
		MainApp.view.inputLocked = false;
		MainApp.view.state = 5;
		MainApp.script.reset();
		MainApp.instance.battle = null;
		MainApp.instance.battle = new BattleCanvas(player, units, difficulty, tutorial);
		// Whatever screen was showing is kept on the battle canvas as dialog.
		MainApp.instance.battle.dialog = Display.getDisplay(MainApp.instance).getCurrent();
		Display.getDisplay(MainApp.instance).setCurrent(MainApp.instance.battle);
	}

	/**
	 * Security-code setup. The three values are joined with the separator, encrypted as one block
	 * and written with a 4-byte length, followed by a fixed one-byte-length string. Code 20 goes
	 * to the authentication endpoint and empties the queue.
	 */
	public void sendSecurityCode(String oldCode, String newCode, String extra)
			throws IOException {
		StringBuffer buf = new StringBuffer();
		buf.append(oldCode);
		buf.append("〖");
		buf.append(newCode);
		buf.append("〖");
		buf.append(extra);
		byte[] creds = MainApp.encrypt(MainApp.stringToBytes(buf.toString()));
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		payload.write(20);
		payload.write(MainApp.intToBytes(creds.length));
		payload.write(creds);
		byte[] idbytes = MainApp.stringToBytes("VENDOR");
		payload.write(idbytes.length);
		payload.write(idbytes);
		enqueue(new Packet(20, payload.toByteArray()));
	}

	/**
	 * Status 0 confirms and leads to the main menu. Any other status carries a 4-byte-length
	 * message and returns to the security form so the user can try again.
	 */
	private void handleSecurityCodeResult(Packet packet) throws IOException {
		ByteArrayInputStream response = new ByteArrayInputStream(packet.payload);
		int status = response.read();
		if (status == 0) {
			Displayable d = ScreenController.createMainMenu();
			Display.getDisplay(MainApp.instance).setCurrent(
					ScreenController
							.createMessageForm(
									"提示",
									"成功设置安全码,由于安全码只能设置一次，所以请牢记安全码！"
											+ "当您忘记密码时，您可以通过帐号和安全码去设置新的密码。",
									null, d, false));
		} else {
			byte[] tempBuffer = new byte[4];
			response.read(tempBuffer);
			tempBuffer = new byte[checkLength(MainApp.bytesToInt(tempBuffer), response)];
			response.read(tempBuffer);
			String str = MainApp.bytesToString(tempBuffer);
			Displayable back = ScreenController.createSetSecurityForm();
			Display.getDisplay(MainApp.instance).setCurrent(
					ScreenController.createMessageForm("提示", str, null, back,
							false));
		}
	}

	/**
	 * Same layout as sendSecurityCode, with opcode 21 and the fields username, new password and
	 * security code.
	 */
	public void sendNewPassword(String username, String newPassword,
			String securityCode) throws IOException {
		StringBuffer buf = new StringBuffer();
		buf.append(username);
		buf.append("〖");
		buf.append(newPassword);
		buf.append("〖");
		buf.append(securityCode);
		byte[] creds = MainApp.encrypt(MainApp.stringToBytes(buf.toString()));
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		payload.write(21);
		payload.write(MainApp.intToBytes(creds.length));
		payload.write(creds);
		byte[] idbytes = MainApp.stringToBytes("VENDOR");
		payload.write(idbytes.length);
		payload.write(idbytes);
		enqueue(new Packet(21, payload.toByteArray()));
	}

	/**
	 * Same as handleSecurityCodeResult, except that failure returns to the change-password form.
	 */
	private void handlePasswordResult(Packet packet) throws IOException {
		ByteArrayInputStream response = new ByteArrayInputStream(packet.payload);
		int status = response.read();
		if (status == 0) {
			Displayable d = ScreenController.createMainMenu();
			Display.getDisplay(MainApp.instance).setCurrent(
					ScreenController.createMessageForm("提示", "成功设置新密码", null, d,
							false));
		} else {
			byte[] tempBuffer = new byte[4];
			response.read(tempBuffer);
			tempBuffer = new byte[checkLength(MainApp.bytesToInt(tempBuffer), response)];
			response.read(tempBuffer);
			String str = MainApp.bytesToString(tempBuffer);
			Displayable back = ScreenController.createChangePasswordForm();
			Display.getDisplay(MainApp.instance).setCurrent(
					ScreenController.createMessageForm("提示", str, null, back,
							false));
		}
	}

	/**
	 * Registration puts opcode byte 0 inside a code 5 packet. The joined username and password are
	 * encrypted before sending.
	 */
	public void sendRegister(String username, String password) throws IOException {
		StringBuffer buf = new StringBuffer();
		buf.append(username);
		buf.append("〖");
		buf.append(password);
		byte[] creds = MainApp.encrypt(MainApp.stringToBytes(buf.toString()));
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		payload.write(0);
		payload.write(MainApp.intToBytes(creds.length));
		payload.write(creds);
		byte[] idbytes = MainApp.stringToBytes("VENDOR");
		payload.write(idbytes.length);
		payload.write(idbytes);
		enqueue(new Packet(5, payload.toByteArray()));
	}

	/**
	 * On success this logs in with the stored MainApp.userName and MainApp.password, not with the
	 * arguments given to sendRegister, so those fields must be set before registering.
	 */
	private void handleRegisterResult(Packet packet) throws IOException {
		ByteArrayInputStream response = new ByteArrayInputStream(packet.payload);
		int status = response.read();
		if (status == 0)
			sendLogin(MainApp.userName, MainApp.password);
		else {
			byte[] tempBuffer = new byte[4];
			response.read(tempBuffer);
			tempBuffer = new byte[checkLength(MainApp.bytesToInt(tempBuffer), response)];
			response.read(tempBuffer);
			String str = MainApp.bytesToString(tempBuffer);
			Displayable back = ScreenController.createRegisterForm();
			Display.getDisplay(MainApp.instance).setCurrent(
					ScreenController.createMessageForm("提示", str, null, back,
							false));
		}
	}

	/**
	 * Login payload: bytes 5 and 12, the encrypted credentials with a 4-byte length, then the
	 * fixed string. As code 2 it clears the queue, and its reply is the character list.
	 */
	public void sendLogin(String username, String password)
			throws IOException {
		StringBuffer buf = new StringBuffer();
		buf.append(username);
		buf.append("〖");
		buf.append(password);
		byte[] creds = MainApp.encrypt(MainApp.stringToBytes(buf.toString()));
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		payload.write(5);
		payload.write(12);
		payload.write(MainApp.intToBytes(creds.length));
		payload.write(creds);
		byte[] idbytes = MainApp.stringToBytes("VENDOR");
		payload.write(idbytes.length);
		payload.write(idbytes);
		enqueue(new Packet(2, payload.toByteArray()));
	}

	/**
	 * Status 0 carries a count byte of characters (id int, name, server key int), then a count
	 * byte of servers (key int, name, url). Both lists go to the character-select screen. Status
	 * 60 is ignored; any other status shows its message and returns to the login form.
	 */
	private void handleCharacterList(Packet packet) throws IOException, Exception {
		byte[] tempBuffer = new byte[4];
		byte[] textBytes;
		ByteArrayInputStream response = new ByteArrayInputStream(packet.payload);
		int i = 0;
		int status = response.read();
		if (status == 0) {
			int k = response.read();
			int[] characterIds = new int[k];
			String[] characterNames = new String[k];
			int[] characterServerKeys = new int[k];
			for (i = 0; i < k; i++) {
				response.read(tempBuffer);
				characterIds[i] = MainApp.bytesToInt(tempBuffer);
				textBytes = new byte[response.read()];
				response.read(textBytes);
				characterNames[i] = MainApp.bytesToString(textBytes);
				response.read(tempBuffer);
				characterServerKeys[i] = MainApp.bytesToInt(tempBuffer);
			}
			int l = response.read();
			int[] serverKeys = new int[l];
			String[] serverNames = new String[l];
			String[] serverUrls = new String[l];
			for (i = 0; i < l; i++) {
				response.read(tempBuffer);
				serverKeys[i] = MainApp.bytesToInt(tempBuffer);
				textBytes = new byte[response.read()];
				response.read(textBytes);
				serverNames[i] = MainApp.bytesToString(textBytes);
				textBytes = new byte[response.read()];
				response.read(textBytes);
				serverUrls[i] = MainApp.bytesToString(textBytes);
			}
			Display.getDisplay(MainApp.instance).setCurrent(
					ScreenController.createCharacterSelect(characterIds, characterNames, characterServerKeys,
							serverKeys, serverNames, serverUrls));
		} else if (status != 60) {
			tempBuffer = new byte[4];
			response.read(tempBuffer);
			tempBuffer = new byte[checkLength(MainApp.bytesToInt(tempBuffer), response)];
			response.read(tempBuffer);
			String str = MainApp.bytesToString(tempBuffer);
			Displayable back = ScreenController.createLoginForm();
			Display.getDisplay(MainApp.instance).setCurrent(
					ScreenController.createMessageForm("提示", str, null, back,
							false));
		}
	}

	/**
	 * Uses the stored credentials rather than parameters. The server key comes next, then the name
	 * with a 4-byte length, and the gender is the last byte.
	 */
	public void sendCreateCharacter(String characterName, int gender, int serverKey)
			throws IOException {
		StringBuffer buf = new StringBuffer();
		buf.append(MainApp.userName);
		buf.append("〖");
		buf.append(MainApp.password);
		byte[] creds = MainApp.encrypt(MainApp.stringToBytes(buf.toString()));
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		payload.write(8);
		payload.write(MainApp.intToBytes(creds.length));
		payload.write(creds);
		payload.write(MainApp.intToBytes(serverKey));
		byte[] nameBytes = MainApp.stringToBytes(characterName);
		payload.write(MainApp.intToBytes(nameBytes.length));
		payload.write(nameBytes);
		payload.write(gender);
		enqueue(new Packet(6, payload.toByteArray()));
	}

	/**
	 * Success returns to the map view in state 0 and logs in again, which clears the queue and
	 * brings back the character list. Failure returns to MainApp.currentDisplay, or to the main
	 * menu when that is null.
	 */
	private void handleCreateCharacterResult(Packet packet) throws IOException {
		ByteArrayInputStream response = new ByteArrayInputStream(packet.payload);
		int status = response.read();
		if (status == 0) {
			MainApp.view.state = 0;
			Display.getDisplay(MainApp.instance).setCurrent(MainApp.view);
			this.sendLogin(MainApp.userName, MainApp.password);
		} else {
			byte[] tempBuffer = new byte[4];
			response.read(tempBuffer);
			tempBuffer = new byte[checkLength(MainApp.bytesToInt(tempBuffer), response)];
			response.read(tempBuffer);
			String str = MainApp.bytesToString(tempBuffer);
			Displayable back = null;
			if (MainApp.currentDisplay == null) {
				back = ScreenController.createMainMenu();
			} else
				back = MainApp.currentDisplay;
			Display.getDisplay(MainApp.instance).setCurrent(
					ScreenController.createMessageForm("提示", str, null, back,
							false));
		}
	}

	/**
	 * Queues the logout and clears local state at once, without waiting for the reply, which
	 * processPacket ignores. With the scene and redraw cleared, the idle loop stops sending scene
	 * updates.
	 */
	public void sendLogout(int heroId) throws IOException {
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		payload.write(4);
		payload.write(MainApp.intToBytes(heroId));
		byte[] code = MainApp.stringToBytes(this.userId);
		payload.write(code.length);
		payload.write(code);
		enqueue(new Packet(4, payload.toByteArray()));
		Display.getDisplay(MainApp.instance).setCurrent(ScreenController.createMainMenu());
		MainApp.view.state = 0;
		MainApp.view.pause();
		MainApp.view.redraw = false;
		MainApp.view.scene = null;
		MainApp.view.clearLines();
		MainApp.cache.clear();
		System.gc();
	}

	/**
	 * Chat payload: bytes 6 and 12; the message with a one-byte length; hero id and type as ints;
	 * the recipient with a one-byte length; then the session token. Code 7 keeps showHint raised
	 * until its reply is handled.
	 */
	public void sendChat(String message, int type, String toId)
			throws IOException {
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		payload.write(6);
		payload.write(12);
		byte[] messageBytes = MainApp.stringToBytes(message);
		payload.write(messageBytes.length);
		payload.write(messageBytes);
		payload.write(MainApp.intToBytes(MainApp.heroId));
		payload.write(MainApp.intToBytes(type));
		byte[] t = MainApp.stringToBytes(toId);
		payload.write(t.length);
		payload.write(t);
		byte[] code = MainApp.stringToBytes(this.userId);
		payload.write(code.length);
		payload.write(code);
		enqueue(new Packet(7, payload.toByteArray()));
	}

	/**
	 * Handles replies whose first byte is 0; the second byte picks the follow-up. 0 only releases
	 * the next pending command, 1 loads a script, 2 rebuilds the scene and 3 starts a battle. Only
	 * the first three send a pending command, one per reply, so resumePending's backlog drains
	 * gradually.
	 */
	private void handleChoices(Packet packet) throws IOException, Exception {
		if (packet.payload[0] == 0) {
			switch (packet.payload[1]) {
			case 0:
				sendNextCommand();
				break;
			case 1:
				handleScriptLoad(packet);
				sendNextCommand();
				break;
			case 2:
				MainApp.script.reset();
				handleSceneEnter(packet);
				sendNextCommand();
				break;
			case 3:
				startBattle(packet, false);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Result 2 sets state 0 and any other result sets state 1, and the map view is shown before
	 * the request is queued. Only the killed-id count is written, as one byte, before all three id
	 * lists as ints.
	 */
	public void sendBattleResult(int heroId, int mapId, int result,
			int hp, int mp, int[] killedIds,
			int[] capturedIds, int[] stolenIds) throws IOException {
		if (result == 2)
			MainApp.view.state = 0;
		else
			MainApp.view.state = 1;
		Display.getDisplay(MainApp.instance).setCurrent(MainApp.view);
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		buf.write(7);
		buf.write(12);
		buf.write(MainApp.intToBytes(heroId));
		buf.write(MainApp.intToBytes(mapId));
		buf.write(result);
		buf.write(MainApp.intToBytes(hp));
		buf.write(MainApp.intToBytes(mp));
		buf.write(killedIds.length);
		for (int i = 0; i < killedIds.length; i++) {
			buf.write(MainApp.intToBytes(killedIds[i]));
		}
		for (int i = 0; i < capturedIds.length; i++) {
			buf.write(MainApp.intToBytes(capturedIds[i]));
		}
		for (int i = 0; i < stolenIds.length; i++) {
			buf.write(MainApp.intToBytes(stolenIds[i]));
		}
		byte[] code = MainApp.stringToBytes(this.userId);
		buf.write(code.length);
		buf.write(code);
		enqueue(new Packet(8, buf.toByteArray()));
	}

	/**
	 * Status 0 is handled like any choices reply. Any other status just shows the map view again.
	 */
	private void handleBattleResult(Packet packet) throws IOException, Exception {
		if (packet.payload[0] == 0)
			handleChoices(packet);
		else {
			Display.getDisplay(MainApp.instance).setCurrent(MainApp.view);
		}
	}

	/**
	 * The id count is written as one byte, so a list can hold at most 255 ids.
	 */
	public void sendIdList(int[] ids) throws IOException {
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		payload.write(9);
		payload.write(12);
		payload.write(ids.length);
		for (int i = 0; i < ids.length; i++) {
			payload.write(MainApp.intToBytes(ids[i]));
		}
		enqueue(new Packet(9, payload.toByteArray()));
	}

	/**
	 * Skips the two header bytes, loads animations into the current scene's extras and images into
	 * the global cache. It relies on MainApp.view.scene being set.
	 */
	private void handleDataFiles(Packet packet) throws IOException, Exception {
		if (packet.payload[0] == 0) {
			ByteArrayInputStream response = new ByteArrayInputStream(
					packet.payload);
			response.read();
			response.read();
			readAnimations(response, MainApp.view.scene.extras);
			readImages(response, MainApp.cache);
		}
	}

	/**
	 * After two header bytes the reply holds the script text with a 4-byte length, a type int,
	 * then an image block. The images go into the script engine's own store before the script is
	 * queued.
	 */
	private void handleScriptLoad(Packet packet) throws IOException, Exception {
		ByteArrayInputStream response = new ByteArrayInputStream(packet.payload);
		response.read();
		response.read();
		byte[] tempBuffer = new byte[4];
		response.read(tempBuffer);
		tempBuffer = new byte[checkLength(MainApp.bytesToInt(tempBuffer), response)];
		response.read(tempBuffer);
		String scriptText = MainApp.bytesToString(tempBuffer);
		tempBuffer = new byte[4];
		response.read(tempBuffer);
		int scriptType = MainApp.bytesToInt(tempBuffer);
		readImages(response, MainApp.script.images);
		MainApp.script.addScript(scriptText, scriptType);
	}

	/**
	 * Replaces the scene with the one described by the reply. The hero's animation frame carries
	 * over from the old scene, defaulting to 1. The old scene and the cache are dropped before
	 * parsing, so the new images fill an empty cache.
	 */
	private void handleSceneEnter(Packet packet) throws IOException, Exception {
		byte[] tempBuffer = new byte[4];
		byte[] textBytes;
		int heroFrame = 1;
		if (MainApp.view.scene != null && MainApp.view.scene.hero != null)
			heroFrame = MainApp.view.scene.hero.frame;
		MainApp.view.state = 0;
		MainApp.view.scene = null;
		MainApp.cache.clear();
		System.gc();
		StageView scene = new StageView();
		ByteArrayInputStream response = new ByteArrayInputStream(packet.payload);
		int i = 0, j = 0, k = 0;
		String[] decorImageNames = null;
		response.read();
		response.read();
		// A zero-length token clears userId. Every request built after this carries the new value.
		textBytes = new byte[response.read()];
		if (textBytes.length == 0)
			this.userId = "";
		else {
			response.read(textBytes);
			this.userId = MainApp.bytesToString(textBytes);
		}
		response.read();
		// Animations are read before the hero so the hero's sprite ids can be resolved in
		// scene.extras.
		readAnimations(response, scene.extras);
		scene.hero = new MapObject();
		response.read(tempBuffer);
		scene.hero.id = MainApp.bytesToInt(tempBuffer);
		MainApp.heroId = scene.hero.id;
		scene.hero.kind = response.read();
		textBytes = new byte[response.read()];
		response.read(textBytes);
		scene.hero.label = MainApp.bytesToString(textBytes);
		response.read(tempBuffer);
		scene.hero.baseX = MainApp.bytesToInt(tempBuffer);
		scene.hero.targetX = scene.hero.baseX;
		response.read(tempBuffer);
		scene.hero.baseY = MainApp.bytesToInt(tempBuffer);
		scene.hero.targetY = scene.hero.baseY;
		response.read(tempBuffer);
		scene.hero.spriteId = MainApp.bytesToInt(tempBuffer);
		if (scene.hero.spriteId > 0)
			scene.hero.sprite = StageView.findById(scene.hero.spriteId,
					scene.extras);
		response.read(tempBuffer);
		scene.hero.hoverSpriteId = MainApp.bytesToInt(tempBuffer);
		if (scene.hero.hoverSpriteId > 0)
			scene.hero.hoverSprite = StageView.findById(
					scene.hero.hoverSpriteId, scene.extras);
		response.read(tempBuffer);
		scene.hero.overlayId = MainApp.bytesToInt(tempBuffer);
		if (scene.hero.overlayId > 0)
			scene.hero.overlaySprite = StageView.findById(
					scene.hero.overlayId, scene.extras);
		textBytes = new byte[response.read()];
		response.read(textBytes);
		scene.hero.command = MainApp.bytesToString(textBytes);
		scene.hero.speed = response.read();
		scene.hero.markerType = response.read();
		scene.hero.frame = heroFrame;
		response.read(tempBuffer);
		k = MainApp.bytesToInt(tempBuffer);
		Vector spriteBag = scene.sprites;
		for (j = 0; j < k; j++) {
			MapObject actor = new MapObject();
			// Actors here report unresolved ids into a throwaway list, so missing sprites in the
			// initial scene are not requested.
			this.readActorInfo(actor, response, scene, new Vector());
			spriteBag.addElement(actor);
		}
		response.read(tempBuffer);
		scene.mapId = MainApp.bytesToInt(tempBuffer);
		textBytes = new byte[response.read()];
		response.read(textBytes);
		scene.title = MainApp.bytesToString(textBytes);
		response.read(tempBuffer);
		scene.levelWidth = MainApp.bytesToInt(tempBuffer);
		response.read(tempBuffer);
		scene.levelHeight = MainApp.bytesToInt(tempBuffer);
		scene.levelNumber = response.read();
		scene.verticalAlign = response.read();
		response.read(tempBuffer);
		scene.backgroundColor = MainApp.bytesToInt(tempBuffer);
		// Tile names arrive as one |-separated string with a one-byte length. Length 0 gives an
		// empty array.
		textBytes = new byte[response.read()];
		if (textBytes.length == 0)
			scene.tileNames = new String[0];
		else {
			response.read(textBytes);
			scene.tileNames = MainApp
					.split(MainApp.bytesToString(textBytes), "|");
		}
		response.read(tempBuffer);
		scene.fillColor = MainApp.bytesToInt(tempBuffer);
		textBytes = new byte[response.read()];
		response.read(textBytes);
		scene.backgroundName = MainApp.bytesToString(textBytes);
		textBytes = new byte[response.read()];
		response.read(textBytes);
		scene.caption = MainApp.bytesToString(textBytes);
		response.read(tempBuffer);
		// Decoration is a |-separated list of name, x, y triples with a 4-byte length. It is split
		// here but turned into images only at the end, after readImages has filled the cache. For
		// example, a|4|8|b|0|2 gives two images at offsets (4,8) and (0,2).
		textBytes = new byte[checkLength(MainApp.bytesToInt(tempBuffer), response)];
		if (textBytes.length == 0) {
			scene.decorImages = new Image[0];
			scene.decorOffsets = new int[0][2];
		} else {
			response.read(textBytes);
			decorImageNames = MainApp.split(MainApp.bytesToString(textBytes),
					"|");
		}
		response.read(tempBuffer);
		scene.labelColor = MainApp.bytesToInt(tempBuffer);
		// Markers: a count byte, then per marker an index int, label, x and y offsets, command,
		// and an image path that stays unset when its length is 0.
		j = response.read();
		scene.markers = new CardSprite[j];
		for (i = 0; i < j; i++) {
			scene.markers[i] = new CardSprite();
			response.read(tempBuffer);
			scene.markers[i].index = MainApp.bytesToInt(tempBuffer);
			textBytes = new byte[response.read()];
			response.read(textBytes);
			scene.markers[i].label = MainApp.bytesToString(textBytes);
			response.read(tempBuffer);
			scene.markers[i].offsetX = MainApp.bytesToInt(tempBuffer);
			response.read(tempBuffer);
			scene.markers[i].offsetY = MainApp.bytesToInt(tempBuffer);
			textBytes = new byte[response.read()];
			response.read(textBytes);
			scene.markers[i].command = MainApp.bytesToString(textBytes);
			textBytes = new byte[response.read()];
			if (textBytes.length > 0) {
				response.read(textBytes);
				scene.markers[i].imagePath = MainApp.bytesToString(textBytes);
			}
		}
		readImages(response, MainApp.cache);
		response.read(tempBuffer);
		// The role-menu script uses a 4-byte length; the two key commands that follow use one-byte
		// lengths.
		textBytes = new byte[checkLength(MainApp.bytesToInt(tempBuffer), response)];
		response.read(textBytes);
		MainApp.roleMenuScript = MainApp.bytesToString(textBytes);
		textBytes = new byte[response.read()];
		response.read(textBytes);
		MainApp.key1Command = MainApp.bytesToString(textBytes);
		textBytes = new byte[response.read()];
		response.read(textBytes);
		MainApp.key7Command = MainApp.bytesToString(textBytes);
		response.read(tempBuffer);
		textBytes = new byte[checkLength(MainApp.bytesToInt(tempBuffer), response)];
		response.read(textBytes);
		// The first script is held back and queued only after the new scene is installed.
		String firstScript = MainApp.bytesToString(textBytes);
		response.read(tempBuffer);
		int firstScriptType = MainApp.bytesToInt(tempBuffer);
		if (decorImageNames != null) {
			j = decorImageNames.length / 3;
			scene.decorImages = new Image[j];
			scene.decorOffsets = new int[j][2];
			for (i = 0; i < j; i++) {
				scene.decorImages[i] = MainApp.cache.getImage(decorImageNames[i * 3]);
				scene.decorOffsets[i][0] = Integer
						.parseInt(decorImageNames[i * 3 + 1]);
				scene.decorOffsets[i][1] = Integer
						.parseInt(decorImageNames[i * 3 + 2]);
			}
		}
		// The scene is published only once it is fully built. The state set to 0 at the start is
		// promoted to 1, and the view is started and resumed with drawing on.
		MainApp.view.scene = scene;
		if (MainApp.view.state == 0)
			MainApp.view.state = 1;
		MainApp.view.start();
		MainApp.view.resume();
		MainApp.view.redraw = true;
		System.gc();
		MainApp.showPlayers = true;
		if (firstScript.length() > 0)
			MainApp.script.addScript(firstScript, firstScriptType);
	}

	/**
	 * Sends the oldest pending command as a chat message. Does nothing when none are pending.
	 */
	private void sendNextCommand() throws IOException {
		if (this.pendingCommands.size() > 0) {
			String script = (String) this.pendingCommands.elementAt(0);
			this.pendingCommands.removeElementAt(0);
			this.sendChat(script, MainApp.heroId, "");
		}
	}

	/**
	 * Animation list: a count byte, then per animation an id int, a frame-count byte, that many
	 * frame names, and two offset bytes per frame. The byte cast makes offsets signed, so 250 in
	 * the stream becomes -6.
	 */
	private void readAnimations(ByteArrayInputStream response, Vector list)
			throws IOException {
		byte[] tempBuffer = new byte[4];
		byte[] textBytes;
		int i = 0, j = 0, k = 0;
		j = response.read();
		for (i = 0; i < j; i++) {
			FrameAnimation anim = new FrameAnimation();
			response.read(tempBuffer);
			anim.id = MainApp.bytesToInt(tempBuffer);
			anim.frameCount = response.read();
			anim.frameNames = new String[anim.frameCount];
			for (k = 0; k < anim.frameCount; k++) {
				textBytes = new byte[response.read()];
				response.read(textBytes);
				anim.frameNames[k] = MainApp.bytesToString(textBytes);
			}
			anim.offsets = new int[anim.frameCount][2];
			for (k = 0; k < anim.frameCount; k++) {
				anim.offsets[k][0] = (byte) response.read();
				anim.offsets[k][1] = (byte) response.read();
			}
			list.addElement(anim);
		}
	}

	/**
	 * Image block: a count byte, then per image a name and the encoded image data, each with a
	 * 4-byte length. Each image is decoded with Image.createImage and stored under its name. A
	 * failed decode throws and abandons the rest of the packet.
	 */
	private void readImages(ByteArrayInputStream stream, ResourceCache store)
			throws IOException, Exception {
		byte[] lengthBytes = new byte[4];
		int j = 0;
		int i = stream.read();
		for (j = 0; j < i; j++) {
			stream.read(lengthBytes);
			byte[] nameBytes = new byte[checkLength(MainApp.bytesToInt(lengthBytes), stream)];
			stream.read(nameBytes);
			String resourceName = MainApp.bytesToString(nameBytes);
			stream.read(lengthBytes);
			byte[] imageBytes = new byte[checkLength(MainApp.bytesToInt(lengthBytes), stream)];
			stream.read(imageBytes);
			store.put(resourceName, Image.createImage(imageBytes, 0,
					imageBytes.length));
		}
	}

	/**
	 * Rejects a declared length that is negative or larger than the bytes left, for example 100
	 * when 40 remain. A corrupt field then throws IOException instead of allocating a large array
	 * or reading short.
	 */
	private static int checkLength(int length, ByteArrayInputStream stream)
			throws IOException {
		if (length < 0 || length > stream.available())
			throw new IOException("invalid length " + length);
		return length;
	}

	/**
	 * Code 15 replies go straight to the version handler unchanged. Every other reply first passes
	 * through MainApp.decrypt.
	 */
	private void processPacket(Packet packet) throws Exception, Error {
		if (packet.code == 15) {
			this.handleVersionResult(packet);
			return;
		}
		packet.payload = MainApp.decrypt(packet.payload);
		if (packet.payload != null && packet.payload.length > 0) {
			switch (packet.payload[0]) {
			default:
				break;
			// A first byte of 10, 20, 30, 40, 50, 80 or 90 marks a server error for any code, so
			// no handler below sees these values. The view and scripts are stopped, the queue is
			// dropped and polling ends. A 4-byte-length message is then shown. It returns to the
			// previous screen only for status 40 on character creation, and otherwise to the main
			// menu.
			case 10:
			case 20:
			case 30:
			case 40:
			case 50:
			case 80:
			case 90:
				if (MainApp.view != null) {
					MainApp.view.pause();
					MainApp.view.redraw = false;
				}
				if (MainApp.script != null) {
					MainApp.script.reset();
					MainApp.script.finishScript();
				}
				this.pendingPackets.removeAllElements();
				this.awaitingReply = false;
				ByteArrayInputStream response = new ByteArrayInputStream(
						packet.payload);
				response.read();
				byte[] nameBytes = new byte[4];
				String errorMessage;
				response.read(nameBytes);
				nameBytes = new byte[checkLength(MainApp.bytesToInt(nameBytes), response)];
				response.read(nameBytes);
				errorMessage = MainApp.bytesToString(nameBytes);
				if ((packet.payload[0] == 40)
						&& packet.code == 6
						&& MainApp.currentDisplay != null) {
					Display.getDisplay(MainApp.instance).setCurrent(
							ScreenController.createMessageForm("提示",
									errorMessage, null, MainApp.currentDisplay,
									false));
				} else {
					Displayable d = ScreenController.createMainMenu();
					Display.getDisplay(MainApp.instance).setCurrent(
							ScreenController.createMessageForm("提示",
									errorMessage, null, d, false));
				}
				return;
			}
		}
		// codes 4, 17 and 19 have no reply to handle
		if (packet.code == 1) {
			dispatchPacket(packet);
		} else if (packet.code == 13) {
			dispatchPacket(packet);
		} else if (packet.code == 2)
			this.handleCharacterList(packet);
		else if (packet.code != 4) {
			if (packet.code == 5)
				this.handleRegisterResult(packet);
			else if (packet.code == 6)
				this.handleCreateCharacterResult(packet);
			else if (packet.code == 7) {
				// After a chat or trade reply, the hint flag raised in enqueue is lowered so
				// battle offers are accepted again.
				this.handleChoices(packet);
				if (MainApp.view.scene != null)
					MainApp.view.scene.showHint = false;
			} else if (packet.code == 8) {
				this.handleBattleResult(packet);
				if (MainApp.view.scene != null)
					MainApp.view.scene.showHint = false;
			} else if (packet.code == 9)
				this.handleDataFiles(packet);
			else if (packet.code == 11)
				this.handleCardChoiceResult(packet);
			else if (packet.code == 12)
				this.handleCardPlayResult(packet);
			else if (packet.code == 14)
				dispatchPacket(packet);
			else if (packet.code == 16)
				this.handleEnterWorldResult(packet);
			else if (packet.code == 18) {
				this.handleChoices(packet);
				if (MainApp.view.scene != null)
					MainApp.view.scene.showHint = false;
			} else if (packet.code == 20)
				this.handleSecurityCodeResult(packet);
			else if (packet.code == 21)
				this.handlePasswordResult(packet);
		}
	}

	/**
	 * On each pass, if the queue is empty, generates one request: a scene update while the map is
	 * drawn, otherwise a card poll while awaitingReply is set. It then sends the oldest request
	 * and processes its reply. The scene branch takes priority, so polling happens only while the
	 * map is not drawn.
	 */
	public void run() {
		while (this.running) {
			Packet packet = null;
			try {
				if (this.pendingPackets.size() == 0 && MainApp.view.redraw
						&& MainApp.view.scene != null) {
					if (MainApp.view.state == 5) {
						if (this.tickCounter % 4 == 0)
							MainApp.server.sendSceneState(MainApp.view.scene);
					} else
						MainApp.server.sendSceneState(MainApp.view.scene);
				} else if (this.pendingPackets.size() == 0
						&& this.awaitingReply) {
					this.sendCardPoll();
				}
				if (this.pendingPackets.size() > 0) {
					synchronized (this.pendingPackets) {
						packet = (Packet) this.pendingPackets.elementAt(0);
						this.pendingPackets.removeElementAt(0);
					}
					// Code 15 goes to MainApp.versionUrl; account codes 2, 5, 20 and 21 go to the
					// fixed authentication endpoint; everything else goes to MainApp.gameUrl. The
					// reply body replaces the payload in place.
					if (packet.code == 15) {
						packet.payload = this.session.send(MainApp.versionUrl,
								"POST", packet.payload);
					} else if (packet.code == 5
							|| packet.code == 2
							|| packet.code == 20
							|| packet.code == 21) {
						packet.payload = this.session.send("http://203.0.113.10/game/auth",
								"POST", packet.payload);
					} else {
						packet.payload = this.session.send(MainApp.gameUrl,
								"POST", packet.payload);
					}
					this.processPacket(packet);
				}
				// Reaching this point means the pass succeeded, so the consecutive-error count
				// starts again.
				this.errorCount = 0;
				if (this.tickCounter >= 99999999)
					this.tickCounter = 0;
				this.tickCounter++;
				// A queued request other than a scene update goes out on the next pass without
				// delay. Otherwise the thread waits four seconds, which sets the rate of scene
				// updates.
				if (this.pendingPackets.size() > 0
						&& ((Packet) this.pendingPackets.elementAt(0)).code != 1)
					continue;
				Thread.sleep(4000l);
			} catch (SecurityException e) {
				errorCount++;
				e.printStackTrace();
				System.gc();
				this.handleError(packet, true);
			} catch (Exception e) {
				errorCount++;
				e.printStackTrace();
				System.gc();
				this.handleError(packet, false);
			} catch (Error e) {
				errorCount++;
				e.printStackTrace();
				System.gc();
				this.handleError(packet, false);
			}
		}
	}

	/**
	 * Recovers according to the request that was in flight. Scene updates and data requests (1 and
	 * 9) reset the session only on the fifth consecutive failure: after four failures errorCount
	 * is 4 and nothing happens. Most other codes reset at once to a network-error screen. Codes 17
	 * and 19, or a null packet, only wait. The four-second sleep runs in every case, and
	 * exceptions here are swallowed.
	 */
	public void handleError(Packet packet, boolean sourceIsPermission) {
		try {
			if (packet != null)
				switch (packet.code) {
				default:
					break;
				case 1:
				case 9:
					if (errorCount >= 5) {
						MainApp.view.redraw = false;
						MainApp.view.state = 0;
						MainApp.view.scene = null;
						MainApp.cache.clear();
						System.gc();
						Display.getDisplay(MainApp.instance).setCurrent(
								ScreenController.createMessageForm("提示",
										"网络错误", null, MainApp.view, true));
					}
					break;
				case 2:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 11:
				case 12:
				case 13:
				case 14:
				case 16:
				case 18:
				case 20:
				case 21:
					MainApp.view.redraw = false;
					MainApp.view.state = 0;
					MainApp.view.scene = null;
					MainApp.cache.clear();
					System.gc();
					Display.getDisplay(MainApp.instance).setCurrent(
							ScreenController.createMessageForm("提示",
									"网络错误", null, MainApp.view, true));
					break;
				// The version check has its own messages. A permission failure shows a
				// network-permission message with no screen to return to; any other failure shows
				// a cannot-connect message.
				case 15:
					MainApp.view.redraw = false;
					MainApp.view.state = 0;
					MainApp.view.scene = null;
					MainApp.cache.clear();
					System.gc();
					if (sourceIsPermission) {
						Display.getDisplay(MainApp.instance).setCurrent(ScreenController.createMessageForm("提示", "这是联网应用,请退出应用再次进入,出现联网提示界面后选择允许联网", null, null, true));
					} else
						Display.getDisplay(MainApp.instance).setCurrent(ScreenController.createMessageForm("提示", "无法连接服务器", null, MainApp.view, true));
					break;
				}
			sleep(4000l);
		} catch (Exception e2) {
		}
	}

	/**
	 * Starts a card game. After the two header bytes come a room id int, a first-turn byte, title,
	 * subtitle, and a count byte of card types. Numeric card values are stored as decimal strings,
	 * and selected is true when its byte is 0. Each type is added copies times as the same object,
	 * so types with 2 and 3 copies give five entries whose duplicates share state.
	 */
	private void handleCardGameStart(Packet packet) throws Exception {
		byte[] tempBuffer = new byte[4];
		Vector cards = new Vector();
		ByteArrayInputStream response = new ByteArrayInputStream(packet.payload);
		response.read();
		response.read();
		response.read(tempBuffer);
		int roomId = MainApp.bytesToInt(tempBuffer);
		int firstTurn = response.read();
		tempBuffer = new byte[response.read()];
		response.read(tempBuffer);
		String title = MainApp.bytesToString(tempBuffer);
		tempBuffer = new byte[response.read()];
		response.read(tempBuffer);
		String subtitle = MainApp.bytesToString(tempBuffer);
		int k = response.read();
		for (int i = 0; i < k; i++) {
			UnitInfo card = new UnitInfo();
			tempBuffer = new byte[response.read()];
			response.read(tempBuffer);
			card.cardName = MainApp.bytesToString(tempBuffer);
			card.name = String.valueOf(response.read());
			byte[] elementName = new byte[response.read()];
			response.read(elementName);
			card.element = MainApp.bytesToString(elementName);
			card.top = String.valueOf(response.read());
			card.bottom = String.valueOf(response.read());
			card.left = String.valueOf(response.read());
			card.right = String.valueOf(response.read());
			card.selected = response.read() == 0;
			int copies = response.read();
			for (int j = 0; j < copies; j++)
				cards.addElement(card);
		}
		UnitInfo[] cardArray = new UnitInfo[cards.size()];
		for (int i = 0; i < cardArray.length; i++)
			cardArray[i] = (UnitInfo) cards.elementAt(i);
		MainApp.instance.cardGame = null;
		MainApp.instance.cardGame = new CardGame(cardArray);
		MainApp.instance.cardGame.setRoom(roomId, firstTurn, title, subtitle,
				cardArray);
		MainApp.instance.cardGame.start();
		// Setting awaitingReply and dropping the scene switches the idle loop to polling with code
		// 13 until the game ends.
		this.awaitingReply = true;
		MainApp.view.pause();
		MainApp.view.redraw = false;
		MainApp.view.scene = null;
		MainApp.cache.clear();
	}

	/**
	 * Hand update. After the header bytes, an int is skipped, then comes a count byte of cards,
	 * each with a name and an icon name. Icons come from a new cache made for this hand and passed
	 * to the card game with the cards.
	 */
	private void handleCardHand(Packet packet) throws Exception {
		byte[] tempBuffer = new byte[4];
		ByteArrayInputStream response = new ByteArrayInputStream(packet.payload);
		response.read();
		response.read();
		response.read(tempBuffer);
		MainApp.bytesToInt(tempBuffer);
		int count = response.read();
		UnitInfo[] cards = new UnitInfo[count];
		String[] iconNames = new String[count];
		for (int i = 0; i < count; i++) {
			UnitInfo card = new UnitInfo();
			byte[] textBytes = new byte[response.read()];
			response.read(textBytes);
			card.cardName = MainApp.bytesToString(textBytes);
			cards[i] = card;
			textBytes = new byte[response.read()];
			response.read(textBytes);
			iconNames[i] = MainApp.bytesToString(textBytes);
		}
		ResourceCache icons = new ResourceCache();
		readImages(response, icons);
		for (int i = 0; i < count; i++)
			cards[i].icon = icons.getImage(iconNames[i]);
		MainApp.instance.cardGame.setCards(cards, icons);
	}

	/**
	 * Board update, used for poll replies (sub code 5) and play results. Three header bytes are
	 * skipped, then nine slots each give an id, a name and a flag byte. The last flagged slot
	 * becomes index, or -1 if none is flagged. A trailing mode byte selects a plain update (0), an
	 * update preceded by a string list (1), or game over (2).
	 */
	private void handleCardBoard(Packet packet) throws Exception {
		byte[] nameBytes = new byte[4];
		byte[] textBytes;
		int ids[] = new int[9];
		String names[] = new String[9];
		int index = -1;
		ByteArrayInputStream data = new ByteArrayInputStream(packet.payload);
		data.read();
		data.read();
		data.read();
		for (int i = 0; i < ids.length; i++) {
			data.read(nameBytes);
			ids[i] = MainApp.bytesToInt(nameBytes);
			textBytes = new byte[data.read()];
			data.read(textBytes);
			names[i] = MainApp.bytesToString(textBytes);
			if (data.read() == 1)
				index = i;
		}
		switch (data.read()) {
		case 0:
			MainApp.instance.cardGame.setHand(ids, names, index);
			break;
		case 1:
			int j = data.read();
			String[] messages = new String[j];
			for (int i = 0; i < messages.length; i++) {
				textBytes = new byte[data.read()];
				data.read(textBytes);
				messages[i] = MainApp.bytesToString(textBytes);
			}
			MainApp.instance.cardGame.setHand(ids, names, index);
			break;
		case 2:
			// Game over stores the result message and the follow-up scripts for resumePending, and
			// clears awaitingReply, which stops polling.
			textBytes = new byte[data.read()];
			data.read(textBytes);
			String input = MainApp.bytesToString(textBytes);
			this.pendingScripts = new String[data.read()];
			for (int i = 0; i < this.pendingScripts.length; i++) {
				textBytes = new byte[data.read()];
				data.read(textBytes);
				this.pendingScripts[i] = MainApp.bytesToString(textBytes);
			}
			MainApp.instance.cardGame.message = input;
			MainApp.instance.cardGame.ended = true;
			MainApp.instance.cardGame.setHand(ids, names, index);
			this.awaitingReply = false;
			break;
		default:
			break;
		}
		return;
	}

	/**
	 * Final result reply. It holds the message and script list as in the game-over board mode,
	 * then switches the card game to state 5.
	 */
	private void handleCardGameEnd(Packet packet) throws Exception {
		byte[] nameBytes = new byte[4];
		ByteArrayInputStream data = new ByteArrayInputStream(packet.payload);
		data.read();
		data.read();
		nameBytes = new byte[data.read()];
		data.read(nameBytes);
		String input = MainApp.bytesToString(nameBytes);
		this.pendingScripts = new String[data.read()];
		for (int i = 0; i < this.pendingScripts.length; i++) {
			nameBytes = new byte[data.read()];
			data.read(nameBytes);
			this.pendingScripts[i] = MainApp.bytesToString(nameBytes);
		}
		MainApp.instance.cardGame.message = input;
		MainApp.instance.cardGame.ended = true;
		MainApp.instance.cardGame.setState(5);
		this.awaitingReply = false;
		return;
	}

	/**
	 * Sends the chosen card names for the room. The count is a single byte.
	 */
	public void sendCardChoice(int roomId, int heroId, UnitInfo[] cards)
			throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		buf.write(11);
		buf.write(MainApp.intToBytes(roomId));
		buf.write(MainApp.intToBytes(heroId));
		buf.write(cards.length);
		for (int i = 0; i < cards.length; i++) {
			byte[] nameBytes = MainApp.stringToBytes(cards[i].cardName);
			buf.write(nameBytes.length);
			buf.write(nameBytes);
		}
		enqueue(new Packet(11, buf.toByteArray()));
	}

	private void handleCardChoiceResult(Packet packet) throws Exception {
		if (packet.payload[0] != 0)
			return;
	}

	/**
	 * Sends one card placement: room, hero, slot byte and card name. A successful reply carries a
	 * board update.
	 */
	public void sendCardPlay(int roomId, int heroId, UnitInfo card, int slot)
			throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		buf.write(12);
		buf.write(MainApp.intToBytes(roomId));
		buf.write(MainApp.intToBytes(heroId));
		buf.write(slot);
		byte[] nameBytes = MainApp.stringToBytes(card.cardName);
		buf.write(nameBytes.length);
		buf.write(nameBytes);
		enqueue(new Packet(12, buf.toByteArray()));
	}

	/**
	 * On status 0 the reply is read as a board update. handleCardBoard skips the first three
	 * bytes, including this status.
	 */
	private void handleCardPlayResult(Packet packet) throws Exception {
		if (packet.payload[0] != 0)
			return;
		handleCardBoard(packet);
	}

	/**
	 * Poll queued by the run loop while a card game is active. Its code 13 reply goes through
	 * dispatchPacket.
	 */
	private void sendCardPoll() throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		buf.write(13);
		buf.write(MainApp.intToBytes(MainApp.heroId));
		byte[] creds = MainApp.stringToBytes(this.userId);
		buf.write(creds.length);
		buf.write(creds);
		enqueue(new Packet(13, buf.toByteArray()));
		buf.close();
	}

	/**
	 * Leaves the card game for the map view and replays the game's follow-up scripts. The first is
	 * sent now as chat and the rest wait in pendingCommands, each released by a later choices
	 * reply. With no scripts, a fixed reload command is sent instead.
	 */
	public void resumePending() throws Exception {
		this.awaitingReply = false;
		MainApp.view.state = 0;
		Display.getDisplay(MainApp.instance).setCurrent(MainApp.view);
		if (this.pendingScripts == null || this.pendingScripts.length == 0) {
			this.sendChat("菜单.重load场景", MainApp.heroId, "");
			return;
		}
		for (int i = 0; i < this.pendingScripts.length; i++)
			if (i == 0)
				this.sendChat(this.pendingScripts[i], MainApp.heroId,
						"");
			else
				this.pendingCommands.addElement(this.pendingScripts[i]);
	}

	/**
	 * Tutorial step request. Code 14 replies go through dispatchPacket, which routes sub code 10
	 * to handleTutorialTurn.
	 */
	public void sendTutorialCommand(String command, int value)
			throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		buf.write(14);
		buf.write(MainApp.intToBytes(MainApp.heroId));
		byte[] code = MainApp.stringToBytes(this.userId);
		buf.write(code.length);
		buf.write(code);
		byte[] nameBytes = MainApp.stringToBytes(command);
		buf.write(nameBytes.length);
		buf.write(nameBytes);
		buf.write(value);
		enqueue(new Packet(14, buf.toByteArray()));
		buf.close();
	}

	/**
	 * Reads a count byte of turn steps into parallel arrays indexed by step. Each step holds side,
	 * action, item name, text, frame, enemy hp, a y offset, direction, player hp and player mp.
	 */
	private void handleTutorialTurn(Packet packet) throws Exception {
		byte[] tempBuffer = new byte[4];
		byte[] textBytes;
		String resultTitle = "";
		String resultText = "";
		ByteArrayInputStream data = new ByteArrayInputStream(packet.payload);
		data.read();
		data.read();
		int count = data.read();
		int[] sides = new int[count];
		int[] actions = new int[count];
		String[] itemNames = new String[count];
		String[] texts = new String[count];
		int[] frames = new int[count];
		int[] enemyHp = new int[count];
		int[] offsetY = new int[count];
		int[] playerHp = new int[count];
		int[] directions = new int[count];
		int[] playerMp = new int[count];
		for (int i = 0; i < count; i++) {
			sides[i] = data.read();
			actions[i] = data.read();
			textBytes = new byte[data.read()];
			data.read(textBytes);
			itemNames[i] = MainApp.bytesToString(textBytes);
			textBytes = new byte[data.read()];
			data.read(textBytes);
			texts[i] = MainApp.bytesToString(textBytes);
			frames[i] = data.read();
			data.read(tempBuffer);
			enemyHp[i] = MainApp.bytesToInt(tempBuffer);
			data.read(tempBuffer);
			offsetY[i] = MainApp.bytesToInt(tempBuffer);
			directions[i] = data.read();
			data.read(tempBuffer);
			playerHp[i] = MainApp.bytesToInt(tempBuffer);
			data.read(tempBuffer);
			playerMp[i] = MainApp.bytesToInt(tempBuffer);
		}
		// A finished flag of 1 adds a title and a result text. A non-empty text also clears the
		// map scene and is sent to the server as a type 1 chat before the steps reach the battle
		// canvas.
		boolean finished = data.read() == 1;
		if (finished) {
			textBytes = new byte[data.read()];
			if (textBytes.length == 0)
				resultTitle = "";
			else {
				data.read(textBytes);
				resultTitle = MainApp.bytesToString(textBytes);
			}
			int textLength = data.read();
			if (textLength > 0) {
				textBytes = new byte[textLength];
				data.read(textBytes);
				resultText = MainApp.bytesToString(textBytes);
				MainApp.view.state = 0;
				MainApp.view.pause();
				MainApp.view.redraw = false;
				MainApp.view.scene = null;
				MainApp.cache.clear();
				this.sendChat(resultText, 1, "");
			}
		}
		MainApp.instance.battle.setBattleScript(count, sides, actions, itemNames, texts,
				frames, enemyHp, directions, playerHp, playerMp, finished,
				resultTitle);
	}

	/**
	 * Puts the map view back in state 1 and shows it.
	 */
	public void restoreMainScreen(Displayable nextScreen) {
		MainApp.view.state = 1;
		Display.getDisplay(MainApp.instance).setCurrent(MainApp.view);
	}

	/**
	 * Version request: bytes 1, 8 and 1, then the fixed string. As code 15 it skips the transform
	 * in enqueue, empties the queue and goes to MainApp.versionUrl.
	 */
	public void sendVersionCheck() throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		buf.write(1);
		buf.write(8);
		buf.write(1);
		byte[] idbytes = MainApp.stringToBytes("VENDOR");
		buf.write(idbytes.length);
		buf.write(idbytes);
		this.enqueue(new Packet(15, buf.toByteArray()));
	}

	/**
	 * Status 0 carries a notice with a one-byte length and a byte stored in MainApp.byteKey; the
	 * notice is then shown, leading to the main menu. Otherwise a 4-byte-length message is shown
	 * with no next screen.
	 */
	private void handleVersionResult(Packet packet) throws IOException, Exception {
		ByteArrayInputStream response = new ByteArrayInputStream(packet.payload);
		if (response.read() == 0) {
			byte[] buff = new byte[response.read()];
			response.read(buff);
			String desc = MainApp.bytesToString(buff);
			MainApp.byteKey = response.read();
			Display.getDisplay(MainApp.instance).setCurrent(
					ScreenController.createMessageForm("提示", desc, null,
							ScreenController.createMainMenu(), false));
		} else {
			byte[] tempBuffer = new byte[4];
			response.read(tempBuffer);
			tempBuffer = new byte[checkLength(MainApp.bytesToInt(tempBuffer), response)];
			response.read(tempBuffer);
			String desc = MainApp.bytesToString(tempBuffer);
			Display.getDisplay(MainApp.instance).setCurrent(
					ScreenController.createMessageForm("提示", desc, null, null,
							false));
		}
	}

	/**
	 * Enter-world request: bytes 15 and 12, the encrypted credentials, the fixed string and the
	 * character id int, sent as code 16.
	 */
	public void sendEnterWorld(String username, String password, int characterId)
			throws IOException {
		StringBuffer buf = new StringBuffer();
		buf.append(username);
		buf.append("〖");
		buf.append(password);
		byte[] creds = MainApp.encrypt(MainApp.stringToBytes(buf.toString()));
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		payload.write(15);
		payload.write(12);
		payload.write(MainApp.intToBytes(creds.length));
		payload.write(creds);
		byte[] idbytes = MainApp.stringToBytes("VENDOR");
		payload.write(idbytes.length);
		payload.write(idbytes);
		payload.write(MainApp.intToBytes(characterId));
		enqueue(new Packet(16, payload.toByteArray()));
	}

	/**
	 * Status 0 continues as a choices reply (script, scene load or battle). Status 60 triggers a
	 * fresh login. Other statuses are ignored.
	 */
	private void handleEnterWorldResult(Packet packet) throws IOException, Exception {
		ByteArrayInputStream response = new ByteArrayInputStream(packet.payload);
		int status = response.read();
		if (status == 0)
			this.handleChoices(packet);
		else if (status == 60) {
			this.sendLogin(MainApp.userName, MainApp.password);
		}
	}

	/**
	 * Declines a battle offer. The payload starts with byte 16 but travels as code 17, which is
	 * appended without clearing the queue.
	 */
	public void sendAck(int heroId) throws IOException {
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		payload.write(16);
		payload.write(MainApp.intToBytes(heroId));
		byte[] code = MainApp.stringToBytes(this.userId);
		payload.write(code.length);
		payload.write(code);
		enqueue(new Packet(17, payload.toByteArray()));
	}

	/**
	 * Only items with a positive quantity are sent: quantities {0,2,1} give a count of 2. If none
	 * qualify, nothing is queued. Each item is a name, a price int and a quantity byte.
	 */
	public void sendTrade(int tradeId, int mode,
			String[] itemNames, int[] prices, int[] quantities) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		buf.write(17);
		buf.write(MainApp.intToBytes(MainApp.heroId));
		byte[] code = MainApp.stringToBytes(this.userId);
		buf.write(code.length);
		buf.write(code);
		buf.write(MainApp.intToBytes(tradeId));
		buf.write(mode);
		int k = 0;
		for (int i = 0; i < quantities.length; i++)
			if (quantities[i] > 0)
				k++;
		if (k == 0)
			return;
		buf.write(k);
		for (int i = 0; i < quantities.length; i++)
			if (quantities[i] > 0) {
				byte[] nameBytes = MainApp.stringToBytes(itemNames[i]);
				buf.write(nameBytes.length);
				buf.write(nameBytes);
				buf.write(MainApp.intToBytes(prices[i]));
				buf.write(quantities[i]);
			}
		enqueue(new Packet(18, buf.toByteArray()));
	}

	/**
	 * Reports a script command line together with the session token. Code 19 replies are not
	 * processed.
	 */
	public void sendScriptError(String commandLine) throws IOException {
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		payload.write(18);
		payload.write(MainApp.intToBytes(MainApp.heroId));
		byte[] code = MainApp.stringToBytes(this.userId);
		payload.write(code.length);
		payload.write(code);
		byte[] lineBytes = MainApp.stringToBytes(commandLine);
		payload.write(lineBytes.length);
		payload.write(lineBytes);
		enqueue(new Packet(19, payload.toByteArray()));
	}

}
