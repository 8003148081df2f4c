package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class WapBrowser implements ItemListener, PairListener {
	/* the ui class */
	private PageView vis;
	private boolean visRepaint;
	private boolean pendingUnsupported;

	private DocumentView javax;
	private char stack;
	private char inputMode;

	private CacheStore exe;
	private EntrySink ETEL;

	private Session pcsc;
	private String serverAddress;

	/* the wml info */
	private byte[] tempData;
	private String receivedUrl;
	private byte[] receivedData;
	private boolean reloading;
	private short loadMode = 3;
	private boolean initialLoad;
	private String pageAddress;
	private int currTarget = 8;

	private HttpMessage httpConn;
	/* settings */
	private ColorSettings settings;

	private static DualCache simulatedCache;
	private static CookieStore cookieStore;

	private DelayedActionRunner actionRunner = new DelayedActionRunner();
	private Cell visState;
	private int historyId = -1;
	private Vector historySnapshot;
	// 用作绘制与页面切换的同步锁
	private int[] activeViews = new int[0];
	// 当前加载被取消
	private boolean busy;

	// 刷新时不使用缓存页面
	private boolean goNav;

	/* page history */
	private HistoryStack history;

	private static KeyCanvas keymap = new KeyCanvas();

	//用以记录当前页面是否按utf-8格式解码(表单提交时据此编码参数)
	private boolean isUtf8 = true;

	//应用模式被挂起
	private boolean displaySuspended;

	//当前页面
	private String pagetext;

	private String busyPageText = "<?xml version=\"1.0\" encoding=\"utf-8\"?><!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.xml\"><wml><card id=\"error\" title=\"系统繁忙\"><p>系统繁忙，请稍候再试。<br/><a href=\"http://portal.example/\">返回Portal首页</a><br/></p></card></wml>";
	private int docMode;
	public short defaultStyle;

	// 输入框允许的最大长度
	private int maxInputLength;

	/**
	 * 构造器，分别创建内部各个对象
	 * 
	 * @param x1
	 *            X轴起始坐标
	 * @param y1
	 *            Y轴起始坐标
	 * @param x2
	 *            X轴的长度
	 * @param y2
	 *            Y轴的长度
	 * @param listener
	 *            一个实现EntrySink接口的对象实例
	 * @param host
	 *            MIDlet实例
	 * @param capacityX
	 *            主要存储的容量
	 * @param capacityY
	 *            从属存储的容量
	 * @param c
	 *            一个实现CacheStore接口的对象实例
	 * @param mode
	 */
	public WapBrowser(short x1, short y1, short x2, short y2, EntrySink listener,
			MIDlet host, int capacityX, int capacityY, CacheStore c, int mode) {
		this.visState = new Cell();

		this.stack = '3';
		this.inputMode = 'e';

		if (listener == null) {
			throw new NullPointerException();
		} else
			this.ETEL = listener;

		docMode = mode;

		httpConn = null;
		settings = null;
		pendingUnsupported = false;

		try {
			this.vis = new PageView(x1, y1, x2, y2);
			this.javax = new DocumentView(this);

			this.exe = c;

			/* 定义主要存储空间大小，从属存储空间大小 */
			simulatedCache = new DualCache(capacityX, capacityY);

			this.history = new HistoryStack();

			/* 初始化cookie存储 */
			cookieStore = new CookieStore();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final boolean handleKeyPress(int code) {
			switch (this.stack) {
			case '8':
			case '5':
			case '6':
			case '7':
				if (this.pcsc != null) {
					return processGameKey(code);
				}
			break;
			default:
				break;
		}
		return false;
	}

	/**
	 * 结束加载：把仍未下载到的资源标记为失败，让浏览器在失败的位置填上失败图片
	 */
	public final void finishLoading() {
		switch (this.stack) {
		case '7':
			this.exe.cancelResources();
			for (int i = 0; i < this.pcsc.mainList.elements.size(); i++) {
				ResourceItem res = ((ResourceItem) this.pcsc.mainList
						.getElement(i));
				if (res.selectedIcon != null || res.icon != null) {
					continue;
				}
				res.enabled = true;
			}
			this.stack = '8';
			this.visRepaint = true;
			this.ETEL.setIndex(this.stack);
			break;
		case '6':
			this.exe.cancelAll();
			this.stack = '8';
			this.ETEL.setIndex(this.stack);
			break;
		case '5':
			this.exe.cancelAll();
			this.stack = '8';
			this.ETEL.setIndex(this.stack);
			break;
		}

		this.busy = true;
	}

	/**
	 * 清除所有存储空间中的资源
	 */
	public static void clearCache() {
		simulatedCache.clear();
	}

	/**
	 * 该方法用来发起新网址请求
	 * 
	 * @param url
	 *            当前要处理的URL
	 * @param body
	 *            当前的数据，Post方式下为post的数据
	 * @param reload
	 *            是否重载的标志
	 */
	public final void loadData(String url, byte[] body, boolean reload) {
		// 创建请求并处理
		this.loadRequest(new HttpMessage(url, body, this), reload);
	}

	/** 创建网络请求 */
	public final void loadRequest(HttpMessage httpRequest, boolean reload) {
		if (reload && this.loadMode == 3) {
			this.initialLoad = true;
		} else {
			this.initialLoad = false;
		}
		if (httpRequest == null || httpRequest.url == null
				|| httpRequest.url.length() <= 0) {
			httpRequest.errorCode = 16842754;
			httpRequest.errorText = "loadUrl: parameter = null";
			this.stack = '5';
			this.ETEL.setIndex(this.stack);
			this.inputMode = 'e';

			if (this.serverAddress == null) {
				this.serverAddress = "http://portal.example/";
			}

			StringBuffer aria2 = new StringBuffer();
			aria2.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.xml\">");
			if ((httpRequest.errorCode & 0x1000000) != 0) {
				aria2.append("<wml><card id=\"error\" title=\"网络错误\"><p>发生了一个网络错误！<br/>错误原因：<br/>    ");
			} else {
				aria2.append("<wml><card id=\"error\" title=\"网络错误\"><p>发生了一个网络错误！<br/>错误代码：");
				aria2.append(httpRequest.errorCode);
				aria2.append("<br/>错误原因：");
			}
			aria2.append(httpRequest.errorText);
			aria2.append("<br/><a href=\"");
			aria2.append(this.escapeAmpersands(this.serverAddress, 0));
			aria2.append("\">返回上一页</a><br/></p></card></wml>");
			this.pagetext = aria2.toString();

			if (!this.displaySuspended) {
				this.javax.originalUrl = this.serverAddress;
				this.javax.url = this.serverAddress;
				this.showDocument(this.pagetext);
				this.startRendering();
			}
			return;
		}

		// 对请求的链接地址中的&amp;转义
		String url = httpRequest.url = this.unescapeAmpersands(httpRequest.url,
				0);

		httpRequest.originalUrl = httpRequest.url.substring(0,
				httpRequest.url.length());
		byte[] body = httpRequest.bodyBytes;

		this.reloading = reload;
		if (!reload) {
			this.receivedUrl = url;
			this.receivedData = body;
			this.visState.col = 0;
			this.visState.row = 0;
			this.historyId = -1;
			this.historySnapshot = null;
		}

		// 从cache中得到资源
		CacheKey oid = new CacheKey(url, body);
		CachedResource entry = simulatedCache.getObject(oid);

		// 当缓存记录存在资源，而且正在被请求的资源与正被处理的资源不吻合的情况下，利用缓存记录
		if (!this.goNav && !ByteUtil.equalsIgnoreCase(url, this.receivedUrl)
				&& entry != null && entry.text != null && entry.text.length() > 0) {

			// 修改状态
			this.stack = '5';
			this.ETEL.setIndex(this.stack);

			// 设置文档视图的属性
			this.javax.originalUrl = entry.originalUrl;
			this.javax.url = entry.url;

			this.busy = false;
			this.showDocument(entry.text);

			if (!this.busy) {
				if (reload) {
					if (this.loadMode == 2) {
						this.history.moveForward();
					} else if (this.loadMode == 1) {
						this.history.moveBack();
					}
					this.loadMode = 3;
				} else if (!ByteUtil.equalsIgnoreCase(url, this.receivedUrl)) {
					Resource resId = new Resource(url, body);
					this.history.push(resId);
				}
			}

			this.startRendering();
			this.busy = false;
			return;
		}

		this.busy = false;
		this.goNav = false;
		// 下载类链接交由外部应用处理，不再发出请求
		if (this.openIfDownload(url))
			return;
		// 处理请求
		String urlType = null;
		switch (UrlUtil.detectScheme(url)) {
		case 1:
			this.inputMode = 'e';
			this.httpConn = httpRequest;
			// 51: 页面请求
			httpConn.requestType = 51;
			this.exe.cancelAll();
			this.stack = '6';
			this.ETEL.setIndex(this.stack);

			if (body == null || body.length <= 0) {
				httpConn.method = "GET";
			} else {
				httpConn.method = "POST";
				httpConn.setHeader("Content-Type",
						"application/x-www-form-urlencoded");
			}
			urlType = "text/vnd.wap.wml";
			urlType = urlType + ",image/gif, image/jpeg, image/jpg, image/bmp, image/png, image/vnd.wap.wbmp";
			urlType = urlType + ",audio/midi, audio/mid, audio/x-midi, audio/x-mid, audio/sp-midi";
			urlType = urlType + ",text/vnd.sun.j2me.app-descriptor,application/java, application/java-archive, application/x-java-archive";
			httpConn.setHeader("Accept", urlType);
			httpConn.priority = 5;

			String tmpCookie = cookieStore.getCookieHeader(UrlUtil
					.getOrigin(url), true);
			if (tmpCookie != null) {
				httpConn.setHeader("Cookie", tmpCookie);
			}

			this.exe.send(this.httpConn);
			break;

		case 2:
			urlType = "wtai://wp/mc;";
			urlType = "tel:" + url.substring(urlType.length());

			this.openExternal(urlType, "wtai://wp/mc;");
			break;
		case 0:
		case 3:
		case 4:
		case 5:
			urlType = "";
		default:
			HttpMessage urlHolder = new HttpMessage(url, body, this);
			String ret = "the URI type is unsupported! urlType:" + urlType;
			break;
		}
	}

	/**
	 * 提交输入
	 * 
	 * @param ret
	 *            输入的内容.
	 */
	public final void submitInput(String ret) {
		if (this.pcsc.head.priority != 207) {
			throw new IllegalStateException();
		}
		HistoryEntry historyEntryCurrent = ((HistoryEntry) this.pcsc.head);

		ret = ret.trim();
		int max_len = 4000;
		if (historyEntryCurrent.maxSize > 0) {
			max_len = (int) historyEntryCurrent.maxSize;
		}
		if (ret.length() > max_len) {
			ret = ret.substring(0, max_len); // cut length.
		}

		historyEntryCurrent.category = ret;

		this.ETEL.clear();
	}

	/**
	 * 查询当前页面信息
	 * 
	 * @return 返回当前页面信息
	 */
	public final TextHolder getPageInfo() {
		TextHolder meinfo = new TextHolder();
		if (this.pcsc != null) {
			meinfo.text = this.pcsc.description;
		}
		return meinfo;
	}

	/**
	 * set browser settings
	 */
	public final void applySettings(ColorSettings settings) {
		if (settings == null) {
			return;
		}

		//保存配置选项
		this.settings = settings;

		// current values...
		int view_fontsize = this.vis.getFontSize();
		boolean iomgs = this.vis.isVibrateEnabled();
		boolean originalPlyVDO = this.vis.isLoadImages();

		this.vis.setHighlightColor(this.settings.highlightColor);
		this.vis.setBorderColor(this.settings.borderColor);
		this.vis.setTextColor(this.settings.textColor);
		this.vis.setLoadImages(this.settings.soundEnabled);
		this.vis.setVibrateEnabled(this.settings.vibrateEnabled);

		// additional color stuff
		this.vis.setMonoImgFills(this.settings.shadowColor,
				this.settings.backColor);
		this.vis.setSelectionFills(this.settings.focusColor, this.settings.labelColor);

		this.vis.setFontSize(this.settings.fontSize, 0);

		// repaint if the settings were changed
		if (this.settings.fontSize != view_fontsize 
				|| this.settings.vibrateEnabled != iomgs ) {
			this.visRepaint = true;
		}

		if (!originalPlyVDO && this.settings.soundEnabled) { // only if it was
			// false and it
			// is now true
			this.stack = '7';
			this.loadImages();
		}

		this.ETEL.clear();
	}

	/**
	 * 设置分割页面的显示区域
	 */
	public final void setViewBounds(short x1, short y1, short x2, short y2) {
		this.vis.setBounds(x1, y1, x2, y2);
	}

	/**
	 * 描绘页面区域
	 * 
	 * @param g
	 *            Graphic
	 */
	public final void paint(Graphics g) {
		try {
			if (g == null) {
				throw new NullPointerException();
			}

			// paint the screen...
			switch (this.stack) {
			case '7':
			case '8':
			case '6':
			case '5':
				if (this.pcsc == null)
					return;

				synchronized (this.activeViews) {
					switch (this.inputMode) {
					case 'f': // 下拉选择框
						this.vis.paint(g, this.pcsc,
								this.visRepaint);
						this.vis.paintPopup(g, this.pcsc,
								currTarget);
						break;
					case 'g':
					case 'e':
						// 光标闪烁
						this.vis.setCursorVisible(!this.vis.isCursorVisible());

						this.vis.paint(g, this.pcsc,
								this.visRepaint);
						break;
					}

					this.visRepaint = false;
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}

	/**
	 * 显示新的网页，启动页面定时器并安排图片下载
	 */
	private void startRendering() {
		try {
            if (busy) return;

			if (this.pcsc != null && this.pcsc.menuList != null
					&& this.pcsc.menuList.elements.size() > 0) {
				for (int i = 0; i < this.pcsc.menuList.elements.size(); i++) {
					TreeNode mgen = this.pcsc.menuList.getElement(i);
					switch (mgen.priority) {
					case 201: {
						LinkInfo goLink = (LinkInfo) mgen;

						if (goLink.description != null
								&& goLink.description.trim().length() > 0) {
							if (this.pcsc.footerList != null) {
								ElementList footerList = this.pcsc.footerList;
								if (footerList.elements.size() > 0) {
									NamedItem timer = ((NamedItem) this.pcsc.footerList
											.getElement(0));
									this.actionRunner.enqueue(100
											* Integer
													.parseInt(timer.text),
											goLink.hashCode(),
											'\u0001', this);
								}
							}
						}
						break;
					}
					case 210: {
						EventNode goe = (EventNode) mgen;
						if (ByteUtil
								.equalsIgnoreCase(goe.type.trim(), "ontimer")) {
							if (this.pcsc.footerList != null) {
								ElementList footerList = this.pcsc.footerList;
								if (footerList.elements.size() > 0) {
									NamedItem timer = ((NamedItem) this.pcsc.footerList
											.getElement(0));
									this.actionRunner.enqueue(100
											* Integer
													.parseInt(timer.text),
											goe.hashCode(), '\u0001',
											this);
								}
							}
						} else if (ByteUtil
								.equalsIgnoreCase(goe.type.trim(),
										"onenterforward")) {
							// 0.5 secs
							this.actionRunner.enqueue(500,
									goe.hashCode(), '\u0001', this);
						}
						break;
					}
					}
				}
			}

			this.visRepaint = true;
			this.pcsc.modified = false;

			this.vis.scrollTo((short) 0, (short) 0); /* reset */

			// 如果后退，则恢复当前页的选择位置
			this.vis.restoreIndex = this.historyId;
			this.vis.restoreFlags = this.historySnapshot;
			this.vis.restoreCell = this.visState;

			if (this.vis.isLoadImages()) {
				if (this.pcsc.mainList.elements.size() > 0) {
					this.stack = '7';
					this.inputMode = 'e';
					this.ETEL.setIndex(this.stack);
					// 稍后开始下载页面中的图片
					this.actionRunner.enqueue(500, 1, '\u0003', this);
					return;
				}
			}

			this.stack = '7';
			//状态设定"任务完成"
			this.stack = '8';
			this.inputMode = 'e';
			this.ETEL.setIndex(this.stack);

		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * 响应定时事件
	 * 
	 * @param selected
	 *            触发事件的元素的hashCode
	 */
	public final void onSelect(int selected) {
		if (this.displaySuspended) {
			return;
		}

		if (this.pcsc.menuList != null) {
			if (this.pcsc.menuList.elements.size() > 0) {
				for (int i = 0; i < this.pcsc.menuList.elements.size(); i++) {
					TreeNode mgen = this.pcsc.menuList.getElement(i);
					switch (mgen.priority) {
					case 201:
						LinkInfo goLink = ((LinkInfo) this.pcsc.menuList
								.getElement(i));
						if (goLink.hashCode() == selected
								&& goLink.description != null
								&& goLink.description.trim().length() > 0) {
							this.openUrl(goLink.description, false);
						}
						break;
					case 210:
						EventNode goEv = (EventNode) this.pcsc.menuList
								.getElement(i);
						if (goEv.hashCode() == selected) {
							if (goEv.children.size() > 0) {
								TreeNode action = goEv.getChild(0);
								switch (action.priority) {
								case 205:
									handleElement(action);
									break;
								}
							}
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * 响应定时回调及按键事件
	 * 
	 * @param position
	 *            事件编号
	 */
	public final void onScroll(int position) {
		if (this.displaySuspended)
			return;

		switch (position) {
		case 1:
			this.ETEL.clear();
			break;
		case 2:
			this.visRepaint = true;
			this.ETEL.clear();
			break;
		case 3:
                this.startRendering();
			break;
		default: // Game keys related
			handleGameKey(position);
			break;
		}
	}

	/**
	 * 把页面源代码交给文档视图解析
	 * 
	 * @param doc
	 *            WML source code.
	 */
	private void showDocument(String doc) {
		this.javax.load(doc);
	}

	/**
	 * 下载页面中的图片，已缓存的图片直接使用
	 */
	private void loadImages() {
		try {
			ElementList images = this.pcsc.mainList;
			int size = images.elements.size();
			for (int i = 0; i < size; i++) {
				ResourceItem res = (ResourceItem) images.getElement(i);
				if (res == null) {
					return;
				}
				String src = res.description.trim();
				if (src != null && src.length() > 0) {
					HtmlEntityCodec cached = simulatedCache.getNamed(src);
					if (!this.initialLoad && cached != null) {
						try {
							byte[] data = cached.getData();
							res.icon = Image.createImage(data, 0, data.length);
						} catch (NullPointerException e) {
							e.printStackTrace();
						}
						if (++this.pcsc.state == this.pcsc.mainList.elements.size()) {
							synchronized (this.activeViews) {
								this.stack = '8';
								this.visRepaint = true;
							}
							this.ETEL.setIndex(this.stack);
							this.ETEL.clear();
						}
					} else {
						short urlType = UrlUtil.detectScheme(res.description);
						String base = this.pcsc != null
								&& this.pcsc.url != null ? this.pcsc.url
								: "http://portal.example/";
						HttpMessage request = new HttpMessage(UrlUtil.resolveUrl(
								res.description, urlType, base), null, this);
						request.method = "GET";
						// 52: 图片请求
						request.requestType = 52;
						request.priority = 5;
						int requestId = this.exe.send(request);
						if (requestId >= 0) {
							res.rowIndex = requestId;
						}
					}
				} else {
					res.enabled = true;
					if (++this.pcsc.state == this.pcsc.mainList.elements.size()) {
						synchronized (this.activeViews) {
							this.stack = '8';
							this.visRepaint = true;
						}
						this.ETEL.setIndex(this.stack);
						this.ETEL.clear();
					}
				}
			}
		} catch (Exception e) {
			// 页面已被替换时忽略
		}
	}

	private void showInterfaceError()  {
		this.stack = '5';
		this.ETEL.setIndex(this.stack);
		this.inputMode = 'e';
		this.pagetext = busyPageText;

		if (!this.displaySuspended) {
			this.javax.originalUrl = "http://portal.example/";
			this.javax.url = "http://portal.example/";
			this.showDocument(this.pagetext);
			this.startRendering();
		}
	}

	/**
	 * 显示网络错误的提示信息
	 * 
	 * @param errid
	 *            网络错误代码
	 * @param errname
	 *            网络错误的描述信息
	 */
	private void showNetworkError(int errid, String errname) {
		this.stack = '5';
		this.ETEL.setIndex(this.stack);
		this.inputMode = 'e';

		if (this.serverAddress == null) {
			this.serverAddress = "http://portal.example/";
		}

		StringBuffer aria2 = new StringBuffer();
		aria2.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.xml\">");
		aria2.append("<wml><card id=\"error\" title=\"网络错误\"><p>发生了一个网络错误！<br/>错误代码：");
		aria2.append(errid);
		aria2.append("<br/>错误原因：");
		aria2.append(errname);
		aria2.append("<br/><a href=\"");
		aria2.append(this.escapeAmpersands(this.serverAddress, 0));
		aria2.append("\">返回上一页</a><br/></p></card></wml>");

		this.pagetext = aria2.toString();

		if (!this.displaySuspended) {
			this.javax.originalUrl = this.serverAddress;
			this.javax.url = this.serverAddress;

			this.showDocument(this.pagetext);
			this.startRendering();
		}
	}

	// 显示不支持的网页类型提示
	private void showUnsupportedType(String type) {
		this.pendingUnsupported = true;
		this.stack = '5';
		this.ETEL.setIndex(this.stack);
		this.inputMode = 'e';

		if (this.serverAddress == null) {
			this.serverAddress = "http://portal.example/";
		}

		this.pagetext = "<?xml version=\"1.0\" encoding=\"utf-8\"?><!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.xml\">";
		this.pagetext += "<wml><card id=\"error\" title=\"不支持网页类型\"><p>浏览器不支持"
				+ type
				+ "网页<br/><a href=\""
				+ this.escapeAmpersands(this.serverAddress, 0)
				+ "\">返回上一页</a><br/></p></card></wml>";

		if (!this.displaySuspended) {
			this.javax.originalUrl = this.serverAddress;
			this.javax.url = this.serverAddress;
			this.showDocument(this.pagetext);
			this.startRendering();
		}
	}

	/**
	 * 转义字符&
	 * 
	 * @param src
	 *            当前字符串
	 * @param fromIndex
	 *            开始转义的位置
	 * @return 转义后的结果
	 */
	private String escapeAmpersands(String src, int fromIndex) {
		outer: for (;;) {
			int ampOffset = src.indexOf('&', fromIndex);
			String amp = "&amp;";
			while (ampOffset > 0) {
				if (src.length() - ampOffset >= amp.length()
						&& src.substring(ampOffset, ampOffset + amp.length()).equals(amp)) {
					// ignore
					ampOffset = src.indexOf('&', ampOffset + 1);
					continue;
				}
				if (src.length() == (ampOffset + 1)) { // at the end of str..
					return new StringBuffer(src.substring(0, ampOffset))
							.append(amp).toString();
				}
				src = new StringBuffer(src.substring(0, ampOffset)).append(
						amp).append(src.substring(ampOffset + 1,
						src.length())).toString();
				fromIndex = ampOffset + 1;
				continue outer;
			}
			return src; // no more.
		}
	}

	/**
	 * 将转义了的&字符变成原来的字符串
	 * 
	 * @param src
	 *            要处理的URL
	 * @param fromIndex
	 *            所处的位置
	 * @return 处理后的URL
	 */
	private String unescapeAmpersands(String src, int fromIndex) {
		for (;;) {
			if (src == null) {
				return null;
			}

			int ampOffset = src.indexOf("&amp;", fromIndex);
			if (ampOffset <= 0) {
				break;
			}

			if (src.length() == (ampOffset + 5)) {
				// at the end of the url anywho.
				return new StringBuffer(src.substring(0, ampOffset)).append(
						'&').toString();
			} else {
				src = new StringBuffer(src.substring(0, ampOffset))
						.append('&')
						.append(src.substring(ampOffset + 5, src.length()))
						.toString();
				fromIndex = ampOffset + 1;
			}
		}

		return src;
	}

	// 交由外部程序打开
	private void openExternal(String url, String type) {
                this.ETEL.setTitle(url);
	}

	public final void onDismiss(int event) {
		if (this.displaySuspended) {
			return;
		}

		switch (event) {
		case 1:
			this.loadImages();
			break;
		}
	}

	// 收到响应后处理页面或图片
	public final void onResponse(HttpMessage httpRequest, HttpMessage httpResp) {
		String contentType = httpResp.getHeader("Content-Type");
		String charset = "charset=UTF-8";
		if (contentType != null && contentType.length() > 0) {
			int divider = contentType.indexOf(';');
			if (divider > 0) {
				charset = contentType.substring(divider + 1, contentType.length()).trim();
				contentType = contentType.substring(0, divider);
			}
			if (ByteUtil.equalsIgnoreCase(contentType, "text/vnd.wap.wml")) {
				if((httpRequest.url != null)&& (this.httpConn.url != null)&& (httpRequest.url.equals(this.httpConn.originalUrl)))
  			    {
					this.busy = false;
				}
				if (!this.busy) {
					if (httpRequest.url.trim().equals(this.httpConn.url.trim()))
					{	
						this.stack = '5';
						this.ETEL.setIndex(this.stack);
						this.inputMode = 'e';

						// 1. get encoding string from content-type header.
						// 2. get encoding string from XML declaration.
						this.pagetext = null;
						if (isUtf8ChatSet(charset)) {
							String s1 = extractXmlDeclaration(httpResp.bodyBytes);
							//页面编码疑似GB2312
							if (s1 == null || (!isGb2312Charset(s1))) {
								this.isUtf8 = true;
								this.pagetext = decodeUtfBytes(httpResp.bodyBytes);
							} else {
								this.isUtf8 = false;
								this.pagetext = new String(httpResp.bodyBytes);
							}
						} else {
							// charset may not exist.
							String s2 = extractXmlDeclaration(httpResp.bodyBytes);
							if (s2 != null) {
								int ofs = s2.indexOf("encoding");
								boolean declaredUtf8 = false;
								if (ofs >= 0 && (ofs = s2.indexOf('=', ofs)) >= 0) {
									String encoding = s2.substring(ofs + 1, s2.length()).trim();
									if ((ofs = encoding.indexOf(' ')) > 0) {
										encoding = encoding.substring(0, ofs);
									}
									// encoding value.
									if ((ofs = encoding.indexOf('"')) >= 0) {
										encoding = encoding.substring(ofs + 1, encoding.length() - 1);
									}
									declaredUtf8 = ByteUtil.equalsIgnoreCase(encoding, "utf-8");
								}
								if (declaredUtf8) {
									this.isUtf8 = true;
									this.pagetext = decodeUtfBytes(httpResp
											.bodyBytes);
								} else {
									this.isUtf8 = false;
									this.pagetext = new String(httpResp
											.bodyBytes);
								}
							} else {
								this.isUtf8 = false;
								this.pagetext = new String(httpResp.bodyBytes);
							}
						}
						if (this.pagetext == null) {
							return;
						}

						// +Add cache
						String cacheForward = httpResp.getHeader("cache-control");
						long expires = parseCacheMaxAge(cacheForward);
						if (expires > 0) {
							CacheKey bId = new CacheKey(httpRequest.originalUrl, httpRequest.bodyBytes);
							CachedResource diff = new CachedResource(
									this.pagetext, httpRequest.url,
									httpRequest.originalUrl);
							simulatedCache.lookupObject(bId, diff);
						}
                        
						// add cookie...
						String cookie = httpResp.getHeader("Set-Cookie");
						if (cookie != null) {
							cookieStore.storeCookie(httpRequest.originalUrl, cookie,
									false);
						}
                        
						if (!this.displaySuspended) {
							this.javax.originalUrl = httpRequest.originalUrl;
							this.javax.url = httpRequest.url;
							this.javax.body = httpRequest.bodyBytes;
							this.showDocument(this.pagetext);

							// we are actually moving into this page.
							if (!this.busy) {
								if (this.reloading) {
									if (this.loadMode == 2) {
										this.history.moveForward();
									} else if (this.loadMode == 1) {
										this.history.moveBack();
									}
									this.loadMode = 3;
								} else {
									// new entry. (check if request URL differs)
									if (this.receivedUrl != null && !ByteUtil
											.equalsIgnoreCase(this.serverAddress, this.receivedUrl)) {
										Resource Resource = new Resource(
												this.receivedUrl,
												this.receivedData);
										this.history.push(Resource);
									}
									this.receivedUrl = null;
									this.receivedData = null;
								}
							}
							this.serverAddress = httpRequest.url;
							this.tempData = httpRequest.bodyBytes;
							this.pageAddress = httpRequest.originalUrl;
							this.pendingUnsupported = false;
							this.startRendering();
							this.busy = false;
						}
						return;
						}
					}
			} else {
				if (contentType.length() >= 5 && ByteUtil.equalsIgnoreCase(contentType.substring(0, 5),
						"image")) {
					if (httpRequest.requestType == 51) {
						this.stack = '8';
						this.ETEL.setIndex(this.stack);
						httpResp.errorText = "unknown";
						this.ETEL.clear();
						return;
					}
					if (!this.displaySuspended) {
						try {
							if (this.pcsc.state < this.pcsc.mainList.elements.size()) {
								for (int i = 0; i < this.pcsc.mainList.elements.size(); i++) {
									ResourceItem res = ((ResourceItem) this.pcsc.mainList
											.getElement(i));
									if (res.rowIndex != httpRequest.requestId) {
										continue;
									}
									byte[] curSizeData = httpResp.bodyBytes;
									try {
										res.icon = Image.createImage(curSizeData, 0,
												curSizeData.length);
									} catch (Exception e) {
										res.icon = null;
										res.enabled = true;
									}

									// +Add cache
									String cacheForward = httpResp
											.getHeader("cache-control");
									long expires = parseCacheMaxAge(cacheForward);
									if (expires > 0) {
										HtmlEntityCodec cId = new HtmlEntityCodec(
												curSizeData);
										simulatedCache.lookupNamed(res.description, cId);
									}
									break;
								}
								this.pcsc.state++;
							}
							if (this.pcsc.state == this.pcsc.mainList.elements
									.size()
									|| this.settings.showHints) {
								this.stack = '8';
								this.visRepaint = true;
								this.ETEL.setIndex(this.stack);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else {
					if (ByteUtil.equalsIgnoreCase(contentType, "text/html")) {
						showUnsupportedType("text/html");
						return;
					} else if (ByteUtil.equalsIgnoreCase(contentType, "text/plain")) {
						showUnsupportedType("text/plain");
						return;	
					} else {
						// 下载类链接交由外部应用处理
						if (this.openIfDownload(httpRequest.originalUrl))
							return;
						this.stack = '8';
						this.ETEL.setIndex(this.stack);
						this.inputMode = 'e';
						httpResp.errorText = "unknown";
					}
				}
			}
		}
	}

	/** 错误处理 */
	public final void onError(HttpMessage tempConn, HttpMessage httpResp) {
		switch (tempConn.requestType) {
		case 51:
			String contentType = httpResp.getHeader("Content-Type");
			String charset = "charset=UTF-8";
			if (contentType != null && contentType.length() > 0) {
				int divider = contentType.indexOf(';');
				if (divider > 0) {
					charset = contentType.substring(divider + 1,
							contentType.length()).trim();
					contentType = contentType.substring(0, divider);
				}
				if (ByteUtil.equalsIgnoreCase(contentType, "text/vnd.wap.wml")) {
					if (httpResp.errorText.equals("the package is over max limit")) {
						this.showInterfaceError();
						break;
					}
					if (httpResp.bodyBytes != null
							&& httpResp.bodyBytes.length > 0) {
						this.stack = '5';
						this.ETEL.setIndex(this.stack);
						this.inputMode = 'e';

						String pagescode = null;
						if (isUtf8ChatSet(charset)) {
							byte[] d = httpResp.bodyBytes;
							String s1 = extractXmlDeclaration(d);
							if (s1 == null || (!isGb2312Charset(s1))) {
								pagescode = decodeUtfBytes(d);
							} else {
								pagescode = new String(httpResp.bodyBytes);
							}
						} else {
							pagescode = new String(httpResp.bodyBytes);
						}
						if (pagescode == null) {
							stack = '8';
							this.ETEL.setIndex(this.stack);
							this.ETEL.clear();
							return;
						}

						this.javax.originalUrl = tempConn.originalUrl;
						this.javax.url = tempConn.url;
						this.showDocument(pagescode);

						if (this.reloading) {
							if (this.loadMode == 2) {
								this.history.moveForward();
							} else if (this.loadMode == 1) {
								this.history.moveBack();
							}
							this.loadMode = 3;
						} else {
							if (this.receivedUrl != null) {
								Resource Resource = new Resource(
										this.receivedUrl,
										this.receivedData);
								this.history.push(Resource);
							}
							this.receivedUrl = null;
							this.receivedData = null;
						}

						this.startRendering();
						return;
					}
					break;
				}
				this.stack = '8';
				this.ETEL.setIndex(this.stack);
				httpResp.errorText = "unknown";
				this.ETEL.clear();
				return;
			}
			this.showInterfaceError();
			return;

		case 52:
			// 图片下载失败
			if (!this.displaySuspended) {
				if (this.pcsc.state < this.pcsc.mainList.elements.size()) {
					for (int i = 0; i < this.pcsc.mainList.elements.size(); i++) {
						ResourceItem res = ((ResourceItem) this.pcsc.mainList
								.getElement(i));
						if (res.rowIndex == tempConn.requestId) {
							res.enabled = true;
						}
					}
				}

				this.pcsc.state++;
				if (this.pcsc.state == this.pcsc.mainList.elements.size()) {
					this.stack = '8';
					this.ETEL.setIndex(this.stack);
					this.visRepaint = true;
					this.ETEL.clear();
				}
			}
			break;
		}

	}

	/** 请求出错时判断是否需要处理该错误 */
	public final boolean acceptsError(HttpMessage httpRequestTemp, HttpMessage httpResp, int errorCode) {
		if (errorCode == 3 && httpRequestTemp.requestType == 51 && httpResp != null) {
			String contentType = httpResp.getHeader("Content-Type");
			if (contentType != null && contentType.length() > 0) {
				int divider = contentType.indexOf(';');
				if (divider > 0) {
					contentType = contentType.substring(0, divider);
				}
			}
			if (!ByteUtil.equalsIgnoreCase(contentType, "text/vnd.wap.wml")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 查找字符串中Charset是否为UTF-8编码
	 * 
	 * @param charset
	 *            一个Charset字符串，比方说“charset=UTF-8”
	 * @return 是否为UTF-8编码
	 */
	private static boolean isUtf8ChatSet(String charset) {
		String charsetValue = "utf-8";
		if (charset != null) {
			if (charset.length() >= "charset".length() && ByteUtil.equalsIgnoreCase(charset.substring(0,
					"charset".length())
					.trim(), "charset")
					&& charset.indexOf('=') > 0) {
				charsetValue = charset.substring(charset.indexOf('=') + 1,
						charset.length()).trim();
			} else {
				charsetValue = "utf-8";
			}
		}
		if (!ByteUtil.equalsIgnoreCase(charsetValue, "utf-8")) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 查找XML声明中的encoding是否为GB2312格式
	 * 
	 * @param charset
	 * @return true 如果GB2312 其他false
	 */
	private static boolean isGb2312Charset(String charset) {
		String charsetValue = null;
		boolean eqflag = false;
		int ofs = charset.indexOf("encoding");
		if (ofs < 0) {
			return eqflag;
		} else if ((ofs = charset.indexOf('=', ofs)) >= 0) {
			charsetValue = charset.substring(ofs + 1, charset.length()).trim();
			if ((ofs = charsetValue.indexOf(' ')) > 0) {
				charsetValue = charsetValue.substring(0, ofs);
			}
			// charsetValue value.
			if ((ofs = charsetValue.indexOf('"')) >= 0) {
				charsetValue = charsetValue.substring(ofs + 1,
						charsetValue.length() - 1);
			}
			//不区分大小写
			eqflag = ByteUtil.equalsIgnoreCase(charsetValue,
					"GB2312");
		} else {
			return eqflag;
		}
		return eqflag;
	}

	// 取出"<?"与"?>"之间的XML声明
	private static String extractXmlDeclaration(byte[] b) {
		int ol;
		int nl = b.length;
		for (ol = 0; ol < nl && (b[ol] != '<' || ++ol >= nl || b[ol] != '?'); ol++) {
		}

		int mag1 = ol + 1;
		for (; ol < nl && (b[ol] != '?' || ++ol >= nl || b[ol] != '>'); ol++) {
		}
		int mag2 = ol - 1;

		String s;
		if (mag1 >= 0 && mag1 < nl && mag2 > 0 && mag2 < nl) {
			byte[] cb = new byte[mag2 - mag1];
			System.arraycopy(b, mag1, cb, 0, cb.length);
			s = new String(cb);
		} else
			s = null;
		return s;
	}

	// 按UTF-8解码页面内容
    private String decodeUtfBytes(byte[] data) {
        byte[] buffer;
        int len = data.length;

        // 加上两字节长度前缀以便用readUTF解码
        buffer = new byte[len + 2];
        buffer[0] = (byte)(len >> 8);
        buffer[1] = (byte)(len);
        System.arraycopy(data, 0, buffer, 2, len);
        ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
        DataInputStream dis = new DataInputStream(bais);
        try {
            return dis.readUTF();
        }
        catch (IOException e) {
            e.printStackTrace();

            showNetworkError(83886080, "UFT转码失败，错误原因为：" + e.getMessage());

        }
        return null;
    }

	/**
	 * 当URL指向的是Jar包或Jad包等下载文件时，不需要再解析而需要让应用程序处理
	 * 
	 * @param url
	 *            当前请求的URL
	 * @return 交由应用程序处理时返回true;返回false则继续尝试显示该URL
	 */
	private boolean openIfDownload(String url) {
		int ofs = url.indexOf('?');
		if (ofs < 0) {
			ofs = url.length();
		}
		if (ofs > 0) {
			url = url.substring(0, ofs);
			// get extension
			ofs = url.lastIndexOf('.') + 1;
			String ext = url.substring(ofs, url.length());
			if (ByteUtil.equalsIgnoreCase(ext, "jar")
					|| ByteUtil.equalsIgnoreCase(ext, "jad")
					|| ByteUtil.equalsIgnoreCase(ext, "sis")
					|| ByteUtil.equalsIgnoreCase(ext, "sisx")
					|| ByteUtil.equalsIgnoreCase(ext, "nth")) {
				this.openExternal(url, "jar");
				return true;
			}
		}
		return false;
	}

	/** 收集当前元素中的文字，用于错误提示 */
	private String collectErrorText() {
		String pagetext;

		TreeNode mgen = this.pcsc.head;
		StringBuffer h = new StringBuffer();
		switch (mgen.priority) {
		case 202:
		case 203:
			for (int k = 0; k < mgen.children.size(); k++) {
				int pri = mgen.getChild(k).priority;
				if (pri == 218) {
					String eml = ((NamedNode) mgen
							.getChild(k)).label;
					h.append(eml);
				}
			}
			break;
		}
		pagetext = h.toString();
		return pagetext;
	}

	/**
	 * 根据HTTP首部的Cache-Control属性决定是否缓存
	 * 
	 * @param cacheForward
	 *            当前HTTP首部的Cache-Control字段
	 * @return 要缓存的时间，0 为不缓存
	 */
	private static long parseCacheMaxAge(String cacheForward) {
		long expires = 65535L;
		if (cacheForward != null && cacheForward.length() > 0) {
			int ofs = cacheForward.indexOf("max-age");
			if (ofs >= 0) {
				if ((ofs = cacheForward.indexOf('=', ofs)) >= 0) {
					try {
						String value = cacheForward
								.substring(ofs + 1);
						expires = Long.parseLong(value.trim());
					} catch (Exception e) {
						e.printStackTrace();
						expires = 65535L;
					} // the value isnt numer.

				} // the param doesnt have a value.
			} else if (cacheForward.indexOf("no-cache") >= 0) {
				return 0; //表示不存
			}
		}
		return expires;
	}

	/** 重新装入当前页面 */
	public final boolean refreshPage() {
		this.goNav = true;

		Resource Resource = this.history.current();
		this.loadMode = 3;
		if (Resource == null) {
			return false;
		}
		this.visState.col = 0;
		this.visState.row = 0;
		this.loadData(Resource.name, Resource.data, true);
		return true;
	}

	/**
	 * 加载history 之前的一个页面
	 * 
	 * @return 如果成功则返回true;
	 */
	public final boolean goBack() {
		Resource Resource = this.history.previous();
		this.loadMode = 1;
		if (Resource == null) {
			return false;
		}

		this.saveHistoryState();
		this.saveHistoryFlags();

		this.visState.col = Resource.attributes.col;
		this.visState.row = Resource.attributes.row;
		this.historyId = Resource.index;
		this.historySnapshot = Resource.children;
		this.loadData(Resource.name, Resource.data, true);
		return true;
	}

	/**
	 * 加载history 之后的一个页面
	 * 
	 * @return 如果成功则返回true;
	 */
	public final boolean goForward() {
		Resource Resource = this.history.next();
		this.loadMode = 2;
		if (Resource == null) {
			return false;
		}

		this.saveHistoryState();
		this.saveHistoryFlags();

		this.visState.col = Resource.attributes.col;
		this.visState.row = Resource.attributes.row;
		this.historyId = Resource.index;
		this.historySnapshot = Resource.children;
		this.loadData(Resource.name, Resource.data, true);
		return true;
	}

	/**
	 * 当前页面是否可装入history 之前的一页面
	 * 
	 * @return 如果可以则返回true;
	 */
	public final boolean canGoBack() {
		return (this.history.index > 0);
	}

	/**
	 * 当前页面是否可装入history 之后的一页面
	 * 
	 * @return 如果可以则返回true;
	 */
	public final boolean canGoForward() {
		return (this.history.index < this.history.history.size() - 1);
	}

	/** 当网页解析完毕后，设为当前页面 */
	public final void setCurrentPage(Session tmc) {
		if (tmc == null) {
			return;
		}

		if (!this.busy) {
			try {
					TreeNode tempNode = tmc.tail;

					for (int i = 0; i < tempNode.children.size(); i++) {
						TreeNode mgen = tempNode.getChild(i);
						switch (mgen.priority) {
						case 201:
							String urlName = ((LinkInfo) tempNode
									.getChild(i)).title;
							if (urlName != null && urlName.length() > 0) {
								short urlType = UrlUtil.detectScheme(urlName);

								String base = this.pcsc != null
										&& this.pcsc.url != null ? this.pcsc.url
										: "http://portal.example/";

								// 自动装入连接
								String sourceUrl = UrlUtil.resolveUrl(
										urlName, urlType, base);
								if (sourceUrl != null && sourceUrl.length() > 0) {
									HttpMessage httpRequest = new HttpMessage(
											sourceUrl, null, this);
									this.ETEL.addEntry(httpRequest);
								}
							}
							break;
						}
					}

					if (!this.displaySuspended) {
						synchronized (this.activeViews) {
							// End the old one first.
							if (this.pcsc != null) {
								// free memory earlier...
								this.pcsc.reset();
								this.pcsc = null;
							}

							System.gc();

							this.pcsc = tmc;
						}
					}
			
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			this.stack = '8';
			this.ETEL.setIndex(this.stack);
			return;
		}

	}

	/**
	 * 用以将浏览器的内容置于suspend状态
	 * 
	 * @return 如果不成功，返回false
	 */
	public final boolean suspend() {
		if (this.displaySuspended || this.pcsc == null) {
			return false;
		}

		synchronized (this.activeViews) {
			this.displaySuspended = true;

			// free up stuff.
			if (this.pcsc != null) {
				this.pcsc.reset();
				this.pcsc = null;
			}
			System.gc();
		}
		return true;
	}

	/**
	 * 用以将浏览器的内容置于resume状态
	 * 
	 * @return 如果不成功，返回false
	 */
	public final boolean resume() {
		if (!this.displaySuspended || this.pagetext == null
				|| this.pagetext.length() <= 0) {
			return false;
		}

		synchronized (this.activeViews) {
			this.displaySuspended = false;

			this.javax.originalUrl = this.pageAddress;
			this.javax.url = this.serverAddress;
			this.javax.body = this.tempData;

			this.showDocument(this.pagetext);
		}

		this.startRendering();

		return true;
	}

	/**
	 * 用以得到suspend/resume 标志
	 * 
	 * @return suspend状态返回true,否则返回false
	 */
	public final boolean isSuspended() {
		return this.displaySuspended;
	}

	/** 设置代理IP、端口以及用户名 * */
	public final void setNetworkParams(String host, String port, String username) {
		this.exe.setUserAgent(host, port, username);
	}

	/**********************************
	 * ***** page history stuff *****
	 **********************************/

	/**
	 * 保存当前页面的显示位置到History
	 */
	private void saveHistoryState() {
		if (this.pcsc != null && this.pcsc.title != null) {
			String title = this.pcsc.title;
			byte[] data = this.pcsc.data;
			Cell position = this.vis.getPosition();
			synchronized (this.history.lock) {
				int size = this.history.history.size();
				while (--size >= 0) {
					Resource entry = (Resource) this.history.history.elementAt(size);
					if (entry.name.equals(title) && ByteUtil.equalBytes(entry.data, data)) {
						entry.attributes.col = position.col;
						entry.attributes.row = position.row;
						break;
					}
				}
			}
		}
	}

	/**
	 * 保存History信息到Browser的某一History位置
	 */
	private void saveHistoryFlags() {
		if (this.pcsc != null && this.pcsc.title != null) {
			Vector tempFlags = new Vector();
			for (int i = 0; i < this.pcsc.attributes.size(); i++) {
				ImageResources info = (ImageResources) this.pcsc.attributes
						.elementAt(i);
				if (info.loaded) {
					tempFlags.addElement(new Integer(1));
				} else {
					tempFlags.addElement(new Integer(0));
				}
			}
			this.history.updateEntry(this.pcsc.title, this.pcsc.data,
					this.pcsc.index, tempFlags);
		}
	}

	/**
	 * 按当前输入模式响应按键
	 * 
	 * @param keyCode
	 *            按键编号
	 * @return 按键是否被处理
	 */
	private boolean processGameKey(int keyCode) {
		while (true) {
			switch (this.inputMode) {
			case 'e':
				return handleGameKey(keyCode);
			case 'f': {
				// 下拉选择框
				if (this.pcsc.head.priority == 216) {
					boolean handled = false;
					switch (keymap.getGameAction(keyCode)) {
					case Canvas.UP:
						handled = this.vis.selectPrevious();
						this.ETEL.clear();
						break;
					case Canvas.DOWN:
						handled = this.vis.selectNext();
						this.ETEL.clear();
						break;
					case Canvas.FIRE:
						this.inputMode = 'e';
						handled = true;
						this.ETEL.clear();
						break;
					default:
						break;
					}
					return handled;
				}
				this.inputMode = 'e';
				continue;
			}
			case 'g': {
				// 数字输入框
				int gameAction = keymap.getGameAction(keyCode);
				if (this.pcsc.head.priority == 207) {
					HistoryEntry input = (HistoryEntry) this.pcsc.head;
					if (input.category == null) {
						input.category = "";
					}
					if (keyCode >= 48 && keyCode <= 57) {
						if (input.category.length() < this.maxInputLength) {
							input.category = input.category + (keyCode - 48);
						}
						this.ETEL.clear();
					} else if (keyCode != keymap.softLeftKey && keyCode != keymap.softRightKey) {
						if (gameAction != Canvas.UP && gameAction != Canvas.DOWN
								&& gameAction != Canvas.LEFT && gameAction != Canvas.RIGHT) {
							if (gameAction == Canvas.FIRE || keyCode == keymap.fireKey) {
								this.inputMode = 'e';
								input.pinned = false;
								this.ETEL.clear();
							}
						} else {
							this.inputMode = 'e';
							input.pinned = false;
							handleGameKey(keyCode);
						}
					} else {
						// 删除最后一个字符
						if (this.pcsc.head.priority == 207 && input.category.length() > 0) {
							input.category = input.category.substring(0, input.category.length() - 1);
						}
						this.ETEL.clear();
					}
					return true;
				}
				return false;
			}
			default:
				return false;
			}
		}
	}

	/**
	 * 浏览模式下响应数字键与游戏键
	 * 
	 * @param keyCode
	 *            按键编号
	 * @return 按键是否被处理
	 */
	private boolean handleGameKey(int keyCode) {
		boolean handled = false;
		if (KeyCanvas.isNumericKey(keyCode)) {
			switch (keyCode) {
			case 49: // '1'
				handled = this.vis.scrollPageUp();
				this.ETEL.clear();
				break;
			case 51: // '3'
				handled = this.vis.scrollPageDown();
				this.ETEL.clear();
				break;
			case 52: // '4'
				handled = this.vis.scrollTop();
				this.ETEL.clear();
				break;
			case 54: // '6'
				handled = this.vis.scrollBottom();
				this.ETEL.clear();
				break;
			case 56: // '8'
				this.refreshPage();
				break;
			default:
				break;
			}
		} else {
			switch (keymap.getGameAction(keyCode)) {
			case Canvas.UP:
				handled = this.vis.moveUp();
				this.ETEL.clear();
				break;
			case Canvas.LEFT:
				handled = this.vis.moveLeft();
				this.ETEL.clear();
				break;
			case Canvas.RIGHT:
				handled = this.vis.moveRight();
				this.ETEL.clear();
				break;
			case Canvas.DOWN:
				handled = this.vis.moveDown();
				this.ETEL.clear();
				break;
			case Canvas.FIRE:
				this.handleElement(this.pcsc.head);
				handled = true;
				break;
			default:
				break;
			}
		}
		return handled;
	}

	/**
	 * 执行当前元素的动作
	 * 
	 * @param node
	 *            当前选中的元素
	 */
	private void handleElement(TreeNode node) {
		if (node == null) {
			return;
		}
		switch (node.priority) {
		case 202: {
			String href = ((LinkNode) node).href.trim();
			if (href != null && href.length() > 0) {
				this.openUrl(href, false);
				return;
			}
			this.showNetworkError(83886080, "找不到您所要访问的页面，页面链接地址为空；元素A!"
					+ this.collectErrorText());
			return;
		}
		case 203:
			this.submitForm();
			return;
		case 205: {
			String href = ((HttpRequest) node).url.trim();
			if (href != null && href.length() > 0) {
				this.openUrl(href, ((HttpRequest) node).permitRedirect);
				return;
			}
			this.showNetworkError(83886080, "找不到您所要访问的页面，页面链接地址为空；元素GO!"
					+ this.collectErrorText());
			return;
		}
		case 206:
			this.ETEL.clear();
			return;
		case 207: {
			HistoryEntry input = (HistoryEntry) this.pcsc.head;
			String title = "";
			if (input.category != null) {
				input.category.length();
			}
			int pos = -1;
			boolean passwd = input.tag != null && input.tag.toLowerCase().equals("password");
			if (input.note != null) {
				pos = input.note.toLowerCase().indexOf('n');
			}
			if (pos != -1) {
				// 数字格式，取出允许的长度
				String count = input.note.substring(0, pos);
				if (count.equals("*")) {
					this.maxInputLength = 4000;
				} else {
					try {
						this.maxInputLength = Integer.parseInt(count);
					} catch (Exception e) {
						this.maxInputLength = 1;
					}
				}
				if (input.maxSize > 0) {
					this.maxInputLength = (int) input.maxSize;
				}
				if (this.pcsc.head.priority == 207) {
					String value = input.category != null && input.category.length() != 0
							? input.category : input.url;
					this.ETEL.add(title, value, passwd, (int) input.maxSize);
				}
				break;
			}
			if (passwd || input.tag != null && input.tag.toLowerCase().equals("text")) {
				String value = input.category != null && input.category.length() != 0
						? input.category : input.url;
				this.ETEL.add(title, value, passwd, (int) input.maxSize);
			}
			return;
		}
		case 216:
			this.inputMode = 'f';
			this.ETEL.clear();
			return;
		case 301: {
			ImageResources toggle = (ImageResources) node;
			toggle.ready = toggle.loaded;
			toggle.loaded = !toggle.loaded;
			this.ETEL.clear();
			break;
		}
		case 303:
		case 304:
		case 305:
		case 306:
		case 307:
		case 308:
		case 309:
			return;
		default:
			break;
		}
	}

	/**
	 * 打开链接
	 * 
	 * @param url
	 *            链接地址
	 * @param sendReferer
	 *            是否发送REFERER
	 */
	private void openUrl(String url, boolean sendReferer) {
		try {
			short urlType = UrlUtil.detectScheme(url);
			String base = this.pcsc != null && this.pcsc.url != null ? this.pcsc.url
					: "http://portal.example/";
			String target = UrlUtil.resolveUrl(url, urlType, base).replace(' ', '+');
			if (urlType == 2) {
				this.openExternal("tel:" + target.substring("wtai://wp/mc;".length()),
						"wtai://wp/mc;");
				return;
			}
			int query = target.indexOf('?');
			if (query > 0) {
				String path = target.substring(0, query);
				String ext = path.substring(path.lastIndexOf('.') + 1, path.length());
				if (ByteUtil.equalsIgnoreCase(ext, "jar")) {
					this.openExternal(path, "jar");
					return;
				}
			}
			HttpMessage request;
			if (this.pendingUnsupported) {
				request = new HttpMessage(target, this.tempData, this);
			} else {
				request = new HttpMessage(target, null, this);
			}
			if (sendReferer) {
				request.setHeader("REFERER", base);
			}
			this.ETEL.addEntry(request);
		} catch (Exception e) {
			e.printStackTrace();
			this.showNetworkError(83886080, "打开新页面错误，错误原因为：" + e.getMessage());
		}
	}

	/**
	 * 提交表单：收集postfield的值并发出请求
	 */
	private void submitForm() {
		try {
			TaskNode task = (TaskNode) this.pcsc.head;
			String query = "";
			boolean isPost = true;
			boolean sendReferer = false;
			String target = null;
			for (int i = 0; i < task.children.size(); i++) {
				if (task.getChild(i).priority == 205) {
					HttpRequest go = (HttpRequest) task.getChild(i);
					sendReferer = go.permitRedirect;
					short urlType = UrlUtil.detectScheme(go.url);
					String base = this.pcsc != null && this.pcsc.url != null ? this.pcsc.url
							: "http://portal.example/";
					target = UrlUtil.resolveUrl(go.url, urlType, base);
					if (go.httpMethod.trim().toUpperCase().compareTo("POST") == 0) {
						isPost = true;
					} else {
						isPost = false;
					}
					for (int j = 0; j < go.children.size(); j++) {
						if (go.getChild(j).priority == 213) {
							ResourceEntry field = (ResourceEntry) go.getChild(j);
							String value = field.url.trim();
							if (value != null && value.length() > 0 && value.charAt(0) == '$') {
								// 变量引用，取对应输入元素的值
								boolean found = false;
								for (int k = 0; k < this.pcsc.indexList.elements.size(); k++) {
									switch (this.pcsc.indexList.getElement(k).priority) {
									case 207: {
										HistoryEntry input = (HistoryEntry) this.pcsc.indexList.getElement(k);
										if (input.title != null && input.title.length() > 0
												&& matchVarName(input.title, value.substring(1))) {
											if (input.category != null && input.category.length() != 0) {
												value = UrlUtil.urlEncode(input.category, this.isUtf8);
											} else if (input.url != null && input.url.length() != 0) {
												value = UrlUtil.urlEncode(input.url, this.isUtf8);
											} else {
												value = "";
											}
											found = true;
										}
										break;
									}
									case 216: {
										SelectNode select = (SelectNode) this.pcsc.indexList.getElement(k);
										if (select.label != null && select.label.length() > 0
												&& matchVarName(select.label, value.substring(1))) {
											if (select.selectedIndex >= 0) {
												value = UrlUtil.urlEncode(((OptionNode) select.getChild(select.selectedIndex)).value,
														this.isUtf8);
											} else {
												value = UrlUtil.urlEncode(select.value, this.isUtf8);
											}
											found = true;
										}
										break;
									}
									default:
										break;
									}
									if (found) {
										break;
									}
								}
								if (!found) {
									value = "";
								}
							} else if ((value = UrlUtil.urlEncode(value, this.isUtf8)) == null) {
								value = "";
							}
							query = query + field.name + '=' + value + '&';
						}
					}
					break;
				}
				if (task.getChild(i).priority == 214) {
					this.goBack();
					return;
				}
				if (task.getChild(i).priority == 215) {
					this.refreshPage();
					return;
				}
			}
			if (query.length() > 0 && query.charAt(query.length() - 1) == '&') {
				query = query.substring(0, query.length() - 1);
			} else if (query.length() >= 5
					&& query.substring(query.length() - 5, query.length()).compareTo("&amp;") == 0) {
				query = query.substring(0, query.length() - 5);
			}
			HttpMessage request;
			if (isPost) {
				if (this.isUtf8) {
					request = new HttpMessage(target, ByteUtil.toUtf8(query), this);
				} else {
					request = new HttpMessage(target, query.getBytes(), this);
				}
			} else {
				String url;
				if (target.indexOf('?') < 0) {
					url = target + '?' + query;
				} else {
					url = target + '&' + query;
				}
				request = new HttpMessage(url, null, this);
			}
			String base = this.pcsc != null && this.pcsc.url != null ? this.pcsc.url
					: "http://portal.example/";
			if (sendReferer) {
				request.setHeader("REFERER", base);
			}
			this.ETEL.addEntry(request);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 比较元素名与变量名，变量名可写成"(name)"形式
	 */
	private static boolean matchVarName(String name, String var) {
		if (name != null && var != null) {
			int open = name.indexOf('(');
			int close = name.indexOf(')');
			if (open >= 0 && close > open) {
				name = name.substring(open + 1, close);
			}
			int varOpen = var.indexOf('(');
			int varClose = var.indexOf(')');
			if (varOpen >= 0 && varClose > varOpen) {
				var = var.substring(varOpen + 1, varClose);
			}
			if (name.trim().equals(var.trim())) {
				return true;
			}
			return false;
		}
		return false;
	}

}
