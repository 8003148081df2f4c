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
	private PageView pageView;
	private boolean relayout;
	private boolean pendingUnsupported;

	private DocumentView documentView;
	private char status;
	private char inputMode;

	private CacheStore requestQueue;
	private EntrySink sink;

	private Session page;
	private String pageUrl;

	/* the wml info */
	private byte[] pageBody;
	private String requestedUrl;
	private byte[] requestedBody;
	private boolean reloading;
	private short loadMode = 3;
	private boolean refreshing;
	private String pageOriginalUrl;
	private int popupRows = 8;

	private HttpMessage pageRequest;
	/* settings */
	private ColorSettings settings;

	private static DualCache cache;
	private static CookieStore cookieStore;

	private DelayedActionRunner actionRunner = new DelayedActionRunner();
	private Cell restoreCell;
	private int restoreIndex = -1;
	private Vector restoreFlags;
	// 用作绘制与页面切换的同步锁
	private int[] pageLock = new int[0];
	// 当前加载被取消
	private boolean cancelled;

	// 刷新时不使用缓存页面
	private boolean bypassCache;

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
	 * @param sink
	 *            一个实现EntrySink接口的对象实例
	 * @param host
	 *            MIDlet实例
	 * @param capacityX
	 *            主要存储的容量
	 * @param capacityY
	 *            从属存储的容量
	 * @param requestQueue
	 *            一个实现CacheStore接口的对象实例
	 * @param mode
	 */
	public WapBrowser(short x1, short y1, short x2, short y2, EntrySink sink,
			MIDlet host, int capacityX, int capacityY, CacheStore requestQueue, int mode) {
		this.restoreCell = new Cell();

		this.status = '3';
		this.inputMode = 'e';

		if (sink == null) {
			throw new NullPointerException();
		} else
			this.sink = sink;

		docMode = mode;

		pageRequest = null;
		settings = null;
		pendingUnsupported = false;

		try {
			this.pageView = new PageView(x1, y1, x2, y2);
			this.documentView = new DocumentView(this);

			this.requestQueue = requestQueue;

			/* 定义主要存储空间大小，从属存储空间大小 */
			cache = new DualCache(capacityX, capacityY);

			this.history = new HistoryStack();

			/* 初始化cookie存储 */
			cookieStore = new CookieStore();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final boolean handleKeyPress(int code) {
			switch (this.status) {
			case '8':
			case '5':
			case '6':
			case '7':
				if (this.page != null) {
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
		switch (this.status) {
		case '7':
			this.requestQueue.cancelResources();
			for (int i = 0; i < this.page.images.elements.size(); i++) {
				ResourceItem res = ((ResourceItem) this.page.images
						.getElement(i));
				if (res.selectedIcon != null || res.icon != null) {
					continue;
				}
				res.failed = true;
			}
			this.status = '8';
			this.relayout = true;
			this.sink.setStatus(this.status);
			break;
		case '6':
			this.requestQueue.cancelAll();
			this.status = '8';
			this.sink.setStatus(this.status);
			break;
		case '5':
			this.requestQueue.cancelAll();
			this.status = '8';
			this.sink.setStatus(this.status);
			break;
		}

		this.cancelled = true;
	}

	/**
	 * 清除所有存储空间中的资源
	 */
	public static void clearCache() {
		cache.clear();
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
			this.refreshing = true;
		} else {
			this.refreshing = false;
		}
		if (httpRequest == null || httpRequest.url == null
				|| httpRequest.url.length() <= 0) {
			httpRequest.errorCode = 16842754;
			httpRequest.errorText = "loadUrl: parameter = null";
			this.status = '5';
			this.sink.setStatus(this.status);
			this.inputMode = 'e';

			if (this.pageUrl == null) {
				this.pageUrl = "http://portal.example/";
			}

			StringBuffer errorPage = new StringBuffer();
			errorPage.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.xml\">");
			if ((httpRequest.errorCode & 0x1000000) != 0) {
				errorPage.append("<wml><card id=\"error\" title=\"网络错误\"><p>发生了一个网络错误！<br/>错误原因：<br/>    ");
			} else {
				errorPage.append("<wml><card id=\"error\" title=\"网络错误\"><p>发生了一个网络错误！<br/>错误代码：");
				errorPage.append(httpRequest.errorCode);
				errorPage.append("<br/>错误原因：");
			}
			errorPage.append(httpRequest.errorText);
			errorPage.append("<br/><a href=\"");
			errorPage.append(this.escapeAmpersands(this.pageUrl, 0));
			errorPage.append("\">返回上一页</a><br/></p></card></wml>");
			this.pagetext = errorPage.toString();

			if (!this.displaySuspended) {
				this.documentView.originalUrl = this.pageUrl;
				this.documentView.url = this.pageUrl;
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
			this.requestedUrl = url;
			this.requestedBody = body;
			this.restoreCell.col = 0;
			this.restoreCell.row = 0;
			this.restoreIndex = -1;
			this.restoreFlags = null;
		}

		// 从cache中得到资源
		CachedResource entry = cache.getObject(new CacheKey(url, body));

		// 当缓存记录存在资源，而且正在被请求的资源与正被处理的资源不吻合的情况下，利用缓存记录
		if (!this.bypassCache && !ByteUtil.equalsIgnoreCase(url, this.requestedUrl)
				&& entry != null && entry.text != null && entry.text.length() > 0) {

			// 修改状态
			this.status = '5';
			this.sink.setStatus(this.status);

			// 设置文档视图的属性
			this.documentView.originalUrl = entry.originalUrl;
			this.documentView.url = entry.url;

			this.cancelled = false;
			this.showDocument(entry.text);

			if (!this.cancelled) {
				if (reload) {
					if (this.loadMode == 2) {
						this.history.moveForward();
					} else if (this.loadMode == 1) {
						this.history.moveBack();
					}
					this.loadMode = 3;
				} else if (!ByteUtil.equalsIgnoreCase(url, this.requestedUrl)) {
					this.history.push(new Resource(url, body));
				}
			}

			this.startRendering();
			this.cancelled = false;
			return;
		}

		this.cancelled = false;
		this.bypassCache = false;
		// 下载类链接交由外部应用处理，不再发出请求
		if (this.openIfDownload(url))
			return;
		// 处理请求
		String urlType = null;
		switch (UrlUtil.detectScheme(url)) {
		case 1:
			this.inputMode = 'e';
			this.pageRequest = httpRequest;
			// 51: 页面请求
			pageRequest.requestType = 51;
			this.requestQueue.cancelAll();
			this.status = '6';
			this.sink.setStatus(this.status);

			if (body == null || body.length <= 0) {
				pageRequest.method = "GET";
			} else {
				pageRequest.method = "POST";
				pageRequest.setHeader("Content-Type",
						"application/x-www-form-urlencoded");
			}
			urlType = "text/vnd.wap.wml";
			urlType = urlType + ",image/gif, image/jpeg, image/jpg, image/bmp, image/png, image/vnd.wap.wbmp";
			urlType = urlType + ",audio/midi, audio/mid, audio/x-midi, audio/x-mid, audio/sp-midi";
			urlType = urlType + ",text/vnd.sun.j2me.app-descriptor,application/java, application/java-archive, application/x-java-archive";
			pageRequest.setHeader("Accept", urlType);
			pageRequest.priority = 5;

			String cookie = cookieStore.getCookieHeader(UrlUtil
					.getOrigin(url), true);
			if (cookie != null) {
				pageRequest.setHeader("Cookie", cookie);
			}

			this.requestQueue.send(this.pageRequest);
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
	public final void submitInput(String text) {
		if (this.page.focus.kind != 207) {
			throw new IllegalStateException();
		}
		HistoryEntry input = ((HistoryEntry) this.page.focus);

		text = text.trim();
		int maxLength = 4000;
		if (input.maxLength > 0) {
			maxLength = (int) input.maxLength;
		}
		if (text.length() > maxLength) {
			text = text.substring(0, maxLength); // cut length.
		}

		input.value = text;

		this.sink.requestRepaint();
	}

	/**
	 * 查询当前页面信息
	 * 
	 * @return 返回当前页面信息
	 */
	public final TextHolder getPageInfo() {
		TextHolder info = new TextHolder();
		if (this.page != null) {
			info.text = this.page.cardTitle;
		}
		return info;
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
		int oldFontSize = this.pageView.getFontSize();
		boolean oldUnderline = this.pageView.isUnderlineLinks();
		boolean oldLoadImages = this.pageView.isLoadImages();

		this.pageView.setHighlightColor(this.settings.highlightColor);
		this.pageView.setBorderColor(this.settings.borderColor);
		this.pageView.setTextColor(this.settings.textColor);
		this.pageView.setLoadImages(this.settings.loadImages);
		this.pageView.setUnderlineLinks(this.settings.underlineLinks);

		// additional color stuff
		this.pageView.setMonoImgFills(this.settings.imageFill,
				this.settings.imageMark);
		this.pageView.setSelectionFills(this.settings.selectionFill, this.settings.selectionText);

		this.pageView.setFontSize(this.settings.fontSize, 0);

		// repaint if the settings were changed
		if (this.settings.fontSize != oldFontSize 
				|| this.settings.underlineLinks != oldUnderline ) {
			this.relayout = true;
		}

		if (!oldLoadImages && this.settings.loadImages) { // only if it was
			// false and it
			// is now true
			this.status = '7';
			this.loadImages();
		}

		this.sink.requestRepaint();
	}

	/**
	 * 设置分割页面的显示区域
	 */
	public final void setViewBounds(short x1, short y1, short x2, short y2) {
		this.pageView.setBounds(x1, y1, x2, y2);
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
			switch (this.status) {
			case '7':
			case '8':
			case '6':
			case '5':
				if (this.page == null)
					return;

				synchronized (this.pageLock) {
					switch (this.inputMode) {
					case 'f': // 下拉选择框
						this.pageView.paint(g, this.page,
								this.relayout);
						this.pageView.paintPopup(g, this.page,
								popupRows);
						break;
					case 'g':
					case 'e':
						// 光标闪烁
						this.pageView.setCursorVisible(!this.pageView.isCursorVisible());

						this.pageView.paint(g, this.page,
								this.relayout);
						break;
					}

					this.relayout = false;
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
            if (cancelled) return;

			if (this.page != null && this.page.events != null
					&& this.page.events.elements.size() > 0) {
				for (int i = 0; i < this.page.events.elements.size(); i++) {
					TreeNode node = this.page.events.getElement(i);
					switch (node.kind) {
					case 201: {
						LinkInfo card = (LinkInfo) node;

						if (card.onTimerUrl != null
								&& card.onTimerUrl.trim().length() > 0) {
							if (this.page.timers != null) {
								ElementList timers = this.page.timers;
								if (timers.elements.size() > 0) {
									NamedItem timer = ((NamedItem) this.page.timers
											.getElement(0));
									this.actionRunner.enqueue(100
											* Integer
													.parseInt(timer.text),
											card.hashCode(),
											'\u0001', this);
								}
							}
						}
						break;
					}
					case 210: {
						EventNode event = (EventNode) node;
						if (ByteUtil
								.equalsIgnoreCase(event.type.trim(), "ontimer")) {
							if (this.page.timers != null) {
								ElementList timers = this.page.timers;
								if (timers.elements.size() > 0) {
									NamedItem timer = ((NamedItem) this.page.timers
											.getElement(0));
									this.actionRunner.enqueue(100
											* Integer
													.parseInt(timer.text),
											event.hashCode(), '\u0001',
											this);
								}
							}
						} else if (ByteUtil
								.equalsIgnoreCase(event.type.trim(),
										"onenterforward")) {
							// 0.5 secs
							this.actionRunner.enqueue(500,
									event.hashCode(), '\u0001', this);
						}
						break;
					}
					}
				}
			}

			this.relayout = true;
			this.page.laidOut = false;

			this.pageView.scrollTo((short) 0, (short) 0); /* reset */

			// 如果后退，则恢复当前页的选择位置
			this.pageView.restoreIndex = this.restoreIndex;
			this.pageView.restoreFlags = this.restoreFlags;
			this.pageView.restoreCell = this.restoreCell;

			if (this.pageView.isLoadImages()) {
				if (this.page.images.elements.size() > 0) {
					this.status = '7';
					this.inputMode = 'e';
					this.sink.setStatus(this.status);
					// 稍后开始下载页面中的图片
					this.actionRunner.enqueue(500, 1, '\u0003', this);
					return;
				}
			}

			this.status = '7';
			//状态设定"任务完成"
			this.status = '8';
			this.inputMode = 'e';
			this.sink.setStatus(this.status);

		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * 响应定时事件
	 * 
	 * @param id
	 *            触发事件的元素的hashCode
	 */
	public final void onTimer(int id) {
		if (this.displaySuspended) {
			return;
		}

		if (this.page.events != null) {
			if (this.page.events.elements.size() > 0) {
				for (int i = 0; i < this.page.events.elements.size(); i++) {
					TreeNode node = this.page.events.getElement(i);
					switch (node.kind) {
					case 201:
						LinkInfo card = ((LinkInfo) this.page.events
								.getElement(i));
						if (card.hashCode() == id
								&& card.onTimerUrl != null
								&& card.onTimerUrl.trim().length() > 0) {
							this.openUrl(card.onTimerUrl, false);
						}
						break;
					case 210:
						EventNode event = (EventNode) this.page.events
								.getElement(i);
						if (event.hashCode() == id) {
							if (event.children.size() > 0) {
								TreeNode action = event.getChild(0);
								switch (action.kind) {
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
	 * @param event
	 *            事件编号
	 */
	public final void onEvent(int event) {
		if (this.displaySuspended)
			return;

		switch (event) {
		case 1:
			this.sink.requestRepaint();
			break;
		case 2:
			this.relayout = true;
			this.sink.requestRepaint();
			break;
		case 3:
                this.startRendering();
			break;
		default: // Game keys related
			handleGameKey(event);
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
		this.documentView.load(doc);
	}

	/**
	 * 下载页面中的图片，已缓存的图片直接使用
	 */
	private void loadImages() {
		try {
			ElementList images = this.page.images;
			int size = images.elements.size();
			for (int i = 0; i < size; i++) {
				ResourceItem res = (ResourceItem) images.getElement(i);
				if (res == null) {
					return;
				}
				String src = res.src.trim();
				if (src != null && src.length() > 0) {
					HtmlEntityCodec cached = cache.getNamed(src);
					if (!this.refreshing && cached != null) {
						try {
							byte[] data = cached.getData();
							res.icon = Image.createImage(data, 0, data.length);
						} catch (NullPointerException e) {
							e.printStackTrace();
						}
						if (++this.page.imagesDone == this.page.images.elements.size()) {
							synchronized (this.pageLock) {
								this.status = '8';
								this.relayout = true;
							}
							this.sink.setStatus(this.status);
							this.sink.requestRepaint();
						}
					} else {
						short urlType = UrlUtil.detectScheme(res.src);
						String base = this.page != null
								&& this.page.url != null ? this.page.url
								: "http://portal.example/";
						HttpMessage request = new HttpMessage(UrlUtil.resolveUrl(
								res.src, urlType, base), null, this);
						request.method = "GET";
						// 52: 图片请求
						request.requestType = 52;
						request.priority = 5;
						int requestId = this.requestQueue.send(request);
						if (requestId >= 0) {
							res.requestId = requestId;
						}
					}
				} else {
					res.failed = true;
					if (++this.page.imagesDone == this.page.images.elements.size()) {
						synchronized (this.pageLock) {
							this.status = '8';
							this.relayout = true;
						}
						this.sink.setStatus(this.status);
						this.sink.requestRepaint();
					}
				}
			}
		} catch (Exception e) {
			// 页面已被替换时忽略
		}
	}

	private void showInterfaceError()  {
		this.status = '5';
		this.sink.setStatus(this.status);
		this.inputMode = 'e';
		this.pagetext = busyPageText;

		if (!this.displaySuspended) {
			this.documentView.originalUrl = "http://portal.example/";
			this.documentView.url = "http://portal.example/";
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
	private void showNetworkError(int errorCode, String errorText) {
		this.status = '5';
		this.sink.setStatus(this.status);
		this.inputMode = 'e';

		if (this.pageUrl == null) {
			this.pageUrl = "http://portal.example/";
		}

		StringBuffer errorPage = new StringBuffer();
		errorPage.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.xml\">");
		errorPage.append("<wml><card id=\"error\" title=\"网络错误\"><p>发生了一个网络错误！<br/>错误代码：");
		errorPage.append(errorCode);
		errorPage.append("<br/>错误原因：");
		errorPage.append(errorText);
		errorPage.append("<br/><a href=\"");
		errorPage.append(this.escapeAmpersands(this.pageUrl, 0));
		errorPage.append("\">返回上一页</a><br/></p></card></wml>");

		this.pagetext = errorPage.toString();

		if (!this.displaySuspended) {
			this.documentView.originalUrl = this.pageUrl;
			this.documentView.url = this.pageUrl;

			this.showDocument(this.pagetext);
			this.startRendering();
		}
	}

	// 显示不支持的网页类型提示
	private void showUnsupportedType(String type) {
		this.pendingUnsupported = true;
		this.status = '5';
		this.sink.setStatus(this.status);
		this.inputMode = 'e';

		if (this.pageUrl == null) {
			this.pageUrl = "http://portal.example/";
		}

		this.pagetext = "<?xml version=\"1.0\" encoding=\"utf-8\"?><!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.xml\">";
		this.pagetext += "<wml><card id=\"error\" title=\"不支持网页类型\"><p>浏览器不支持"
				+ type
				+ "网页<br/><a href=\""
				+ this.escapeAmpersands(this.pageUrl, 0)
				+ "\">返回上一页</a><br/></p></card></wml>";

		if (!this.displaySuspended) {
			this.documentView.originalUrl = this.pageUrl;
			this.documentView.url = this.pageUrl;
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
                this.sink.openExternal(url);
	}

	public final void onLoad(int event) {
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
				if((httpRequest.url != null)&& (this.pageRequest.url != null)&& (httpRequest.url.equals(this.pageRequest.originalUrl)))
  			    {
					this.cancelled = false;
				}
				if (!this.cancelled) {
					if (httpRequest.url.trim().equals(this.pageRequest.url.trim()))
					{	
						this.status = '5';
						this.sink.setStatus(this.status);
						this.inputMode = 'e';

						// 1. get encoding string from content-type header.
						// 2. get encoding string from XML declaration.
						this.pagetext = null;
						if (isUtf8Charset(charset)) {
							String declaration = extractXmlDeclaration(httpResp.bodyBytes);
							//页面编码疑似GB2312
							if (declaration == null || (!isGb2312Charset(declaration))) {
								this.isUtf8 = true;
								this.pagetext = decodeUtfBytes(httpResp.bodyBytes);
							} else {
								this.isUtf8 = false;
								this.pagetext = new String(httpResp.bodyBytes);
							}
						} else {
							// charset may not exist.
							String declaration = extractXmlDeclaration(httpResp.bodyBytes);
							if (declaration != null) {
								int ofs = declaration.indexOf("encoding");
								boolean declaredUtf8 = false;
								if (ofs >= 0 && (ofs = declaration.indexOf('=', ofs)) >= 0) {
									String encoding = declaration.substring(ofs + 1, declaration.length()).trim();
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
							CacheKey key = new CacheKey(httpRequest.originalUrl, httpRequest.bodyBytes);
							CachedResource cachedPage = new CachedResource(
									this.pagetext, httpRequest.url,
									httpRequest.originalUrl);
							cache.putObject(key, cachedPage);
						}
                        
						// add cookie...
						String cookie = httpResp.getHeader("Set-Cookie");
						if (cookie != null) {
							cookieStore.storeCookie(httpRequest.originalUrl, cookie,
									false);
						}
                        
						if (!this.displaySuspended) {
							this.documentView.originalUrl = httpRequest.originalUrl;
							this.documentView.url = httpRequest.url;
							this.documentView.body = httpRequest.bodyBytes;
							this.showDocument(this.pagetext);

							// we are actually moving into this page.
							if (!this.cancelled) {
								if (this.reloading) {
									if (this.loadMode == 2) {
										this.history.moveForward();
									} else if (this.loadMode == 1) {
										this.history.moveBack();
									}
									this.loadMode = 3;
								} else {
									// new entry. (check if request URL differs)
									if (this.requestedUrl != null && !ByteUtil
											.equalsIgnoreCase(this.pageUrl, this.requestedUrl)) {
										this.history.push(new Resource(
												this.requestedUrl,
												this.requestedBody));
									}
									this.requestedUrl = null;
									this.requestedBody = null;
								}
							}
							this.pageUrl = httpRequest.url;
							this.pageBody = httpRequest.bodyBytes;
							this.pageOriginalUrl = httpRequest.originalUrl;
							this.pendingUnsupported = false;
							this.startRendering();
							this.cancelled = false;
						}
						return;
						}
					}
			} else {
				if (contentType.length() >= 5 && ByteUtil.equalsIgnoreCase(contentType.substring(0, 5),
						"image")) {
					if (httpRequest.requestType == 51) {
						this.status = '8';
						this.sink.setStatus(this.status);
						httpResp.errorText = "unknown";
						this.sink.requestRepaint();
						return;
					}
					if (!this.displaySuspended) {
						try {
							if (this.page.imagesDone < this.page.images.elements.size()) {
								for (int i = 0; i < this.page.images.elements.size(); i++) {
									ResourceItem res = ((ResourceItem) this.page.images
											.getElement(i));
									if (res.requestId != httpRequest.requestId) {
										continue;
									}
									byte[] data = httpResp.bodyBytes;
									try {
										res.icon = Image.createImage(data, 0,
												data.length);
									} catch (Exception e) {
										res.icon = null;
										res.failed = true;
									}

									// +Add cache
									String cacheForward = httpResp
											.getHeader("cache-control");
									long expires = parseCacheMaxAge(cacheForward);
									if (expires > 0) {
										cache.putNamed(res.src, new HtmlEntityCodec(data));
									}
									break;
								}
								this.page.imagesDone++;
							}
							if (this.page.imagesDone == this.page.images.elements
									.size()
									|| this.settings.showEachImage) {
								this.status = '8';
								this.relayout = true;
								this.sink.setStatus(this.status);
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
						this.status = '8';
						this.sink.setStatus(this.status);
						this.inputMode = 'e';
						httpResp.errorText = "unknown";
					}
				}
			}
		}
	}

	/** 错误处理 */
	public final void onError(HttpMessage request, HttpMessage httpResp) {
		switch (request.requestType) {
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
						this.status = '5';
						this.sink.setStatus(this.status);
						this.inputMode = 'e';

						String text = null;
						if (isUtf8Charset(charset)) {
							byte[] d = httpResp.bodyBytes;
							String declaration = extractXmlDeclaration(d);
							if (declaration == null || (!isGb2312Charset(declaration))) {
								text = decodeUtfBytes(d);
							} else {
								text = new String(httpResp.bodyBytes);
							}
						} else {
							text = new String(httpResp.bodyBytes);
						}
						if (text == null) {
							status = '8';
							this.sink.setStatus(this.status);
							this.sink.requestRepaint();
							return;
						}

						this.documentView.originalUrl = request.originalUrl;
						this.documentView.url = request.url;
						this.showDocument(text);

						if (this.reloading) {
							if (this.loadMode == 2) {
								this.history.moveForward();
							} else if (this.loadMode == 1) {
								this.history.moveBack();
							}
							this.loadMode = 3;
						} else {
							if (this.requestedUrl != null) {
								this.history.push(new Resource(
										this.requestedUrl,
										this.requestedBody));
							}
							this.requestedUrl = null;
							this.requestedBody = null;
						}

						this.startRendering();
						return;
					}
					break;
				}
				this.status = '8';
				this.sink.setStatus(this.status);
				httpResp.errorText = "unknown";
				this.sink.requestRepaint();
				return;
			}
			this.showInterfaceError();
			return;

		case 52:
			// 图片下载失败
			if (!this.displaySuspended) {
				if (this.page.imagesDone < this.page.images.elements.size()) {
					for (int i = 0; i < this.page.images.elements.size(); i++) {
						ResourceItem res = ((ResourceItem) this.page.images
								.getElement(i));
						if (res.requestId == request.requestId) {
							res.failed = true;
						}
					}
				}

				this.page.imagesDone++;
				if (this.page.imagesDone == this.page.images.elements.size()) {
					this.status = '8';
					this.sink.setStatus(this.status);
					this.relayout = true;
					this.sink.requestRepaint();
				}
			}
			break;
		}

	}

	/** 请求出错时判断是否需要处理该错误 */
	public final boolean acceptsError(HttpMessage request, HttpMessage httpResp, int errorCode) {
		if (errorCode == 3 && request.requestType == 51 && httpResp != null) {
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
	private static boolean isUtf8Charset(String charset) {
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
		int pos;
		int len = b.length;
		for (pos = 0; pos < len && (b[pos] != '<' || ++pos >= len || b[pos] != '?'); pos++) {
		}

		int start = pos + 1;
		for (; pos < len && (b[pos] != '?' || ++pos >= len || b[pos] != '>'); pos++) {
		}
		int end = pos - 1;

		String s;
		if (start >= 0 && start < len && end > 0 && end < len) {
			byte[] bytes = new byte[end - start];
			System.arraycopy(b, start, bytes, 0, bytes.length);
			s = new String(bytes);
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
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer));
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
		TreeNode node = this.page.focus;
		StringBuffer buffer = new StringBuffer();
		switch (node.kind) {
		case 202:
		case 203:
			for (int k = 0; k < node.children.size(); k++) {
				int pri = node.getChild(k).kind;
				if (pri == 218) {
					String label = ((NamedNode) node
							.getChild(k)).label;
					buffer.append(label);
				}
			}
			break;
		}
		return buffer.toString();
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
		this.bypassCache = true;

		Resource entry = this.history.current();
		this.loadMode = 3;
		if (entry == null) {
			return false;
		}
		this.restoreCell.col = 0;
		this.restoreCell.row = 0;
		this.loadData(entry.url, entry.data, true);
		return true;
	}

	/**
	 * 加载history 之前的一个页面
	 * 
	 * @return 如果成功则返回true;
	 */
	public final boolean goBack() {
		Resource entry = this.history.previous();
		this.loadMode = 1;
		if (entry == null) {
			return false;
		}

		this.saveHistoryState();
		this.saveHistoryFlags();

		this.restoreCell.col = entry.position.col;
		this.restoreCell.row = entry.position.row;
		this.restoreIndex = entry.focusIndex;
		this.restoreFlags = entry.flags;
		this.loadData(entry.url, entry.data, true);
		return true;
	}

	/**
	 * 加载history 之后的一个页面
	 * 
	 * @return 如果成功则返回true;
	 */
	public final boolean goForward() {
		Resource entry = this.history.next();
		this.loadMode = 2;
		if (entry == null) {
			return false;
		}

		this.saveHistoryState();
		this.saveHistoryFlags();

		this.restoreCell.col = entry.position.col;
		this.restoreCell.row = entry.position.row;
		this.restoreIndex = entry.focusIndex;
		this.restoreFlags = entry.flags;
		this.loadData(entry.url, entry.data, true);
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
	public final void setCurrentPage(Session newPage) {
		if (newPage == null) {
			return;
		}

		if (!this.cancelled) {
			try {
					TreeNode root = newPage.root;

					for (int i = 0; i < root.children.size(); i++) {
						TreeNode node = root.getChild(i);
						switch (node.kind) {
						case 201:
							String url = ((LinkInfo) root
									.getChild(i)).onEnterForwardUrl;
							if (url != null && url.length() > 0) {
								short urlType = UrlUtil.detectScheme(url);

								String base = this.page != null
										&& this.page.url != null ? this.page.url
										: "http://portal.example/";

								// 自动装入连接
								String sourceUrl = UrlUtil.resolveUrl(
										url, urlType, base);
								if (sourceUrl != null && sourceUrl.length() > 0) {
									HttpMessage httpRequest = new HttpMessage(
											sourceUrl, null, this);
									this.sink.openRequest(httpRequest);
								}
							}
							break;
						}
					}

					if (!this.displaySuspended) {
						synchronized (this.pageLock) {
							// End the old one first.
							if (this.page != null) {
								// free memory earlier...
								this.page.reset();
								this.page = null;
							}

							System.gc();

							this.page = newPage;
						}
					}
			
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			this.status = '8';
			this.sink.setStatus(this.status);
			return;
		}

	}

	/**
	 * 用以将浏览器的内容置于suspend状态
	 * 
	 * @return 如果不成功，返回false
	 */
	public final boolean suspend() {
		if (this.displaySuspended || this.page == null) {
			return false;
		}

		synchronized (this.pageLock) {
			this.displaySuspended = true;

			// free up stuff.
			if (this.page != null) {
				this.page.reset();
				this.page = null;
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

		synchronized (this.pageLock) {
			this.displaySuspended = false;

			this.documentView.originalUrl = this.pageOriginalUrl;
			this.documentView.url = this.pageUrl;
			this.documentView.body = this.pageBody;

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

	/** The application name, its version and the platform make up the User-Agent. */
	public final void setUserAgent(String appName, String version, String platform) {
		this.requestQueue.setUserAgent(appName, version, platform);
	}

	/**********************************
	 * ***** page history stuff *****
	 **********************************/

	/**
	 * 保存当前页面的显示位置到History
	 */
	private void saveHistoryState() {
		if (this.page != null && this.page.historyUrl != null) {
			String url = this.page.historyUrl;
			byte[] data = this.page.data;
			Cell position = this.pageView.getPosition();
			synchronized (this.history.lock) {
				int size = this.history.history.size();
				while (--size >= 0) {
					Resource entry = (Resource) this.history.history.elementAt(size);
					if (entry.url.equals(url) && ByteUtil.equalBytes(entry.data, data)) {
						entry.position.col = position.col;
						entry.position.row = position.row;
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
		if (this.page != null && this.page.historyUrl != null) {
			Vector tempFlags = new Vector();
			for (int i = 0; i < this.page.toggles.size(); i++) {
				ImageResources info = (ImageResources) this.page.toggles
						.elementAt(i);
				if (info.checked) {
					tempFlags.addElement(new Integer(1));
				} else {
					tempFlags.addElement(new Integer(0));
				}
			}
			this.history.updateEntry(this.page.historyUrl, this.page.data,
					this.page.focusIndex, tempFlags);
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
				if (this.page.focus.kind == 216) {
					boolean handled = false;
					switch (keymap.getGameAction(keyCode)) {
					case Canvas.UP:
						handled = this.pageView.selectPrevious();
						this.sink.requestRepaint();
						break;
					case Canvas.DOWN:
						handled = this.pageView.selectNext();
						this.sink.requestRepaint();
						break;
					case Canvas.FIRE:
						this.inputMode = 'e';
						handled = true;
						this.sink.requestRepaint();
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
				if (this.page.focus.kind == 207) {
					HistoryEntry input = (HistoryEntry) this.page.focus;
					if (input.value == null) {
						input.value = "";
					}
					if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
						if (input.value.length() < this.maxInputLength) {
							input.value = input.value + (keyCode - Canvas.KEY_NUM0);
						}
						this.sink.requestRepaint();
					} else if (keyCode != keymap.clearKey && keyCode != keymap.deleteKey) {
						if (gameAction != Canvas.UP && gameAction != Canvas.DOWN
								&& gameAction != Canvas.LEFT && gameAction != Canvas.RIGHT) {
							if (gameAction == Canvas.FIRE || keyCode == keymap.fireKey) {
								this.inputMode = 'e';
								input.editing = false;
								this.sink.requestRepaint();
							}
						} else {
							this.inputMode = 'e';
							input.editing = false;
							handleGameKey(keyCode);
						}
					} else {
						// 删除最后一个字符
						if (this.page.focus.kind == 207 && input.value.length() > 0) {
							input.value = input.value.substring(0, input.value.length() - 1);
						}
						this.sink.requestRepaint();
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
			case Canvas.KEY_NUM1: // '1'
				handled = this.pageView.scrollPageUp();
				this.sink.requestRepaint();
				break;
			case Canvas.KEY_NUM3: // '3'
				handled = this.pageView.scrollPageDown();
				this.sink.requestRepaint();
				break;
			case Canvas.KEY_NUM4: // '4'
				handled = this.pageView.scrollTop();
				this.sink.requestRepaint();
				break;
			case Canvas.KEY_NUM6: // '6'
				handled = this.pageView.scrollBottom();
				this.sink.requestRepaint();
				break;
			case Canvas.KEY_NUM8: // '8'
				this.refreshPage();
				break;
			default:
				break;
			}
		} else {
			switch (keymap.getGameAction(keyCode)) {
			case Canvas.UP:
				handled = this.pageView.moveUp();
				this.sink.requestRepaint();
				break;
			case Canvas.LEFT:
				handled = this.pageView.moveLeft();
				this.sink.requestRepaint();
				break;
			case Canvas.RIGHT:
				handled = this.pageView.moveRight();
				this.sink.requestRepaint();
				break;
			case Canvas.DOWN:
				handled = this.pageView.moveDown();
				this.sink.requestRepaint();
				break;
			case Canvas.FIRE:
				this.handleElement(this.page.focus);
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
		switch (node.kind) {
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
			String href = ((HttpRequest) node).href.trim();
			if (href != null && href.length() > 0) {
				this.openUrl(href, ((HttpRequest) node).sendReferer);
				return;
			}
			this.showNetworkError(83886080, "找不到您所要访问的页面，页面链接地址为空；元素GO!"
					+ this.collectErrorText());
			return;
		}
		case 206:
			this.sink.requestRepaint();
			return;
		case 207: {
			HistoryEntry input = (HistoryEntry) this.page.focus;
			String title = "";
			if (input.value != null) {
				input.value.length();
			}
			int pos = -1;
			boolean passwd = input.type != null && input.type.toLowerCase().equals("password");
			if (input.format != null) {
				pos = input.format.toLowerCase().indexOf('n');
			}
			if (pos != -1) {
				// 数字格式，取出允许的长度
				String count = input.format.substring(0, pos);
				if (count.equals("*")) {
					this.maxInputLength = 4000;
				} else {
					try {
						this.maxInputLength = Integer.parseInt(count);
					} catch (Exception e) {
						this.maxInputLength = 1;
					}
				}
				if (input.maxLength > 0) {
					this.maxInputLength = (int) input.maxLength;
				}
				if (this.page.focus.kind == 207) {
					String value = input.value != null && input.value.length() != 0
							? input.value : input.defaultValue;
					this.sink.showTextInput(title, value, passwd, (int) input.maxLength);
				}
				break;
			}
			if (passwd || input.type != null && input.type.toLowerCase().equals("text")) {
				String value = input.value != null && input.value.length() != 0
						? input.value : input.defaultValue;
				this.sink.showTextInput(title, value, passwd, (int) input.maxLength);
			}
			return;
		}
		case 216:
			this.inputMode = 'f';
			this.sink.requestRepaint();
			return;
		case 301: {
			ImageResources toggle = (ImageResources) node;
			toggle.previousChecked = toggle.checked;
			toggle.checked = !toggle.checked;
			this.sink.requestRepaint();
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
			String base = this.page != null && this.page.url != null ? this.page.url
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
				request = new HttpMessage(target, this.pageBody, this);
			} else {
				request = new HttpMessage(target, null, this);
			}
			if (sendReferer) {
				request.setHeader("REFERER", base);
			}
			this.sink.openRequest(request);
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
			TaskNode task = (TaskNode) this.page.focus;
			String query = "";
			boolean isPost = true;
			boolean sendReferer = false;
			String target = null;
			for (int i = 0; i < task.children.size(); i++) {
				if (task.getChild(i).kind == 205) {
					HttpRequest go = (HttpRequest) task.getChild(i);
					sendReferer = go.sendReferer;
					short urlType = UrlUtil.detectScheme(go.href);
					String base = this.page != null && this.page.url != null ? this.page.url
							: "http://portal.example/";
					target = UrlUtil.resolveUrl(go.href, urlType, base);
					if (go.method.trim().toUpperCase().compareTo("POST") == 0) {
						isPost = true;
					} else {
						isPost = false;
					}
					for (int j = 0; j < go.children.size(); j++) {
						if (go.getChild(j).kind == 213) {
							ResourceEntry field = (ResourceEntry) go.getChild(j);
							String value = field.value.trim();
							if (value != null && value.length() > 0 && value.charAt(0) == '$') {
								// 变量引用，取对应输入元素的值
								boolean found = false;
								for (int k = 0; k < this.page.inputs.elements.size(); k++) {
									switch (this.page.inputs.getElement(k).kind) {
									case 207: {
										HistoryEntry input = (HistoryEntry) this.page.inputs.getElement(k);
										if (input.name != null && input.name.length() > 0
												&& matchVarName(input.name, value.substring(1))) {
											if (input.value != null && input.value.length() != 0) {
												value = UrlUtil.urlEncode(input.value, this.isUtf8);
											} else if (input.defaultValue != null && input.defaultValue.length() != 0) {
												value = UrlUtil.urlEncode(input.defaultValue, this.isUtf8);
											} else {
												value = "";
											}
											found = true;
										}
										break;
									}
									case 216: {
										SelectNode select = (SelectNode) this.page.inputs.getElement(k);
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
				if (task.getChild(i).kind == 214) {
					this.goBack();
					return;
				}
				if (task.getChild(i).kind == 215) {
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
			String base = this.page != null && this.page.url != null ? this.page.url
					: "http://portal.example/";
			if (sendReferer) {
				request.setHeader("REFERER", base);
			}
			this.sink.openRequest(request);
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
