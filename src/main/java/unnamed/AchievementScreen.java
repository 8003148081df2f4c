/*
 * Shows either a daily-task list (mode 0) or an achievement badge grid (mode 1) as an overlay, and
 * keeps the data behind both in static arrays that every instance shares. The constructor fills
 * those arrays from record-store caches, sends protocol requests 100 (definitions) and 101
 * (progress) wrapped in command 22, and shows a loading dialog. Replies come back through
 * handleCommand into handleReply, which decodes them, rewrites the caches and raises dataLoaded
 * and refreshPending. update checks those flags each frame and builds the view once they are both
 * set. In mode 1 a resource download reported through networkTask must also finish, because the
 * grid draws its stars from the chunked image stored under glory.png.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class AchievementScreen extends CommandBar
{
    /**
     * Right soft-key label. Its text follows loadingDialog through updateSoftKey, and handleEvent
     * compares events against this object to dismiss the dialog or close the overlay.
     */
    private RichTextLabel  closeButton;
    /**
     * Built from the second of the two badge images loaded in buildAchievementGrid and added to
     * the achievement list. Other code reaches it through getBadgeIcon.
     */
    private TileSprite     badgeIcon;
    /**
     * Widget that holds this screen as an overlay. It is set only through showOn and is required
     * whenever the close path in handleEvent runs.
     */
    private Widget         parentItem;

    /**
     * Becomes true when networkTask reports back. It gates the mode-1 rebuild in update and the
     * empty-state popups in buildAchievementGrid, and update clears it after each rebuild.
     */
    private boolean        resourcesLoaded  = false;
    /**
     * Non-null while a wait message is on screen. Its presence selects the soft-key text, makes
     * the first cancel in mode 1 only dismiss the dialog, and stops refreshBanner from adding a
     * banner.
     */
    private Widget         loadingDialog;

    /**
     * Only created in mode 1. Each call to buildAchievementGrid removes the previous list from
     * contentPanel and builds a new one.
     */
    private GridList       achievementList= null;
    /**
     * Text area under the grid that describes the focused achievement. refreshBanner removes and
     * recreates it each time it runs.
     */
    private TextEditor     descriptionBanner= null;
    /**
     * Rows of columnCount cells built by buildAchievementGrid. Cells after the last achievement in
     * the final row are null.
     */
    private Widget[][]     gridItems;
    /**
     * Created only in the mode-1 constructor branch. In mode 0 it stays null, so
     * buildAchievementGrid returns at its first check.
     */
    ImageSprite            contentPanel   = null;
    private TileSprite     headerIcon     = null;

    /**
     * Number of grid rows. It starts at 1 and is recomputed by ceiling division in
     * buildAchievementGrid.
     */
    private int            rowCount;

    /**
     * Dispatcher bound to this screen. It is run on command 504, and the same object later arrives
     * in handleEvent as the completion event, after which the field is set to null.
     */
    private EventDispatcher networkTask;

    /**
     * Requires mode to be set before construction. A definition request is sent only when no
     * definitions are held or no protocol-100 reply has arrived yet. After that, each mode builds
     * its own layout and sends a progress request.
     */
    public AchievementScreen()
    {
        this.closeButton    = new RichTextLabel();
        this.networkTask  = new EventDispatcher(this);
        this.columnCount  = 1;
        this.rowCount     = 1;
        this.resourcesLoaded = false;

        if ((AchievementScreen.dailyTasks == null) || (!AchievementScreen.dataLoaded))
        {
            AchievementScreen.syncTasks();
        }

        this.setCommands(null, this.closeButton);

        switch (AchievementScreen.mode)
        {
        case 0:
            {
                // One record holding the account id and today's date stamp. It is stored under
                // lastCheckKey so loadLastCheckDate can read back the day the task list was last
                // opened for this account.
                byte[][] records = new byte[1][];

                try
                {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(bytes);
                    // The account id is narrowed to int here, and every reader compares it with
                    // the same cast, so both sides must keep it.
                    out.writeInt((int)GameApp.config.accountId);
                    AchievementScreen.todayDate = getTodayDate();
                    out.writeInt(AchievementScreen.todayDate);
                    records[0] = bytes.toByteArray();
                } catch (Exception _ex) {}

                // The date is saved before any network traffic, so it is recorded even when the
                // request never gets a reply.
                DataReader.saveRecords(AchievementScreen.lastCheckKey,records);

                this.loadingDialog = this.buildMessageDialog("正在获取任务信息，请稍候...");
                this.addChild(this.loadingDialog);

                // Cached progress is loaded before the refresh request so the lists have data
                // while the reply is pending. update rebuilds the view once the reply sets
                // refreshPending.
                AchievementScreen.loadProgress();
                // The reply arrives later through handleCommand with command 22. Until then update
                // does nothing, because refreshPending stays false.
                AchievementScreen.syncProgress();

                // loadingDialog is now set, so the key reads cancel.
                this.updateSoftKey();
            }
            break;

        case 1:
            {
                AchievementScreen.loadProgress();

                int[] achievementIconIds = { 7 };
                Image[] achievementIconImgs = DataReader.loadImages(achievementIconIds,"/comm.pak");
                this.headerIcon = new TileSprite(achievementIconImgs[0]);
                this.contentPanel = new ImageSprite();
                // Centres the icon horizontally and vertically on y = 12. For example, a screen
                // 240 wide and an icon 40 by 20 give position (100, 2).
                this.headerIcon.setPosition((this.width - this.headerIcon.getWidth()) / 2,12 - this.headerIcon.getHeight() / 2);
                this.headerIcon.selectable = false;
                this.contentPanel.addChild(this.headerIcon);
                // The panel starts 10 px down and ends above the command bar, so its height is the
                // screen height minus the bar height minus 10.
                this.contentPanel.setSize(this.width,this.height - getBarHeight() - 10);
                this.contentPanel.setPosition(0,10);
                this.contentPanel.selectable = true;
                this.addChild(this.contentPanel);

                // The grid is built first from cached data. If the cache is empty it returns
                // without adding anything and is rebuilt in update after the network task
                // finishes.
                this.buildAchievementGrid();

                this.loadingDialog = this.buildMessageDialog("正在刷新成就信息，请稍候...");
                this.addChild(this.loadingDialog);

                AchievementScreen.syncProgress();

                // Registers resource id 4 under the name glory.png. loadChunkedImage reads the
                // same name with V1_0 appended when it builds the grid.
                int[] achievementImageIds = { 4 };
                String[] achievementImageNames = { "glory.png" };
                EventDispatcher.configure(achievementImageIds,achievementImageNames,null);

                this.updateSoftKey();
            }
            break;
        }
    }

    /**
     * Sets the cancel text while a wait dialog is up and the back text otherwise. It must run
     * after every change to loadingDialog, so the label matches what handleEvent will do when the
     * key is pressed.
     */
    private void updateSoftKey()
    {
        if (this.loadingDialog != null)
        {
            this.closeButton.setText("取消");
        } else
        {
            this.closeButton.setText("返回");
        }
    }

    /**
     * Runs the deferred rebuild once both a progress reply (refreshPending) and a task reply
     * (dataLoaded) have arrived. Mode 0 builds the task list at once. Mode 1 also waits for the
     * resource download event (resourcesLoaded), because the grid needs the badge image.
     */
    public final void update()
    {
        super.update();

        if ((AchievementScreen.refreshPending) && (AchievementScreen.dataLoaded))
        {
            if (AchievementScreen.mode == 0)
            {
                // The dialog is removed before the list is built, so the list panel is not left
                // underneath the wait message.
                if (this.loadingDialog != null)
                {
                    this.removeChild(this.loadingDialog);
                    this.loadingDialog = null;
                }

                this.updateSoftKey();

                // Both arrays are needed because each row joins a progress record with its
                // definition. If either is missing, showMessage closes the screen and shows a
                // popup instead.
                if ((AchievementScreen.taskRecords == null) || (AchievementScreen.dailyTasks == null))
                {
                    this.showMessage("现在没有任务");
                } else
                {
                    ImageSprite menuPanel = new ImageSprite();
                    // Width is capped at 240 px. The height set here is provisional, and the panel
                    // is resized once the list has been measured.
                    menuPanel.setSize((this.width > 240) ? 240 : this.width,this.height / 2);

                    int[] navIconIds = { 2 };
                    // Image id 2 from comm.pak is the title icon, centred on y = 12 like the
                    // header icon in mode 1.
                    Image[] navIconImgs = DataReader.loadImages(navIconIds,"/comm.pak");

                    TileSprite navIcon = new TileSprite(navIconImgs[0]);
                    navIcon.setPosition((menuPanel.getWidth() - navIcon.getWidth()) / 2,12 - navIcon.getHeight() / 2);
                    navIcon.selectable = false;
                    menuPanel.addChild(navIcon);

                    int listHeight = 0;
                    Vector menuItems = new Vector();

                    ItemList itemList = new ItemList();
                    itemList.selectable = false;
                    // The list is 24 px narrower than the panel (12 px each side) and starts with
                    // zero height until the rows are measured. itemMaxW leaves out the list's bar
                    // width.
                    itemList.setSize(menuPanel.getWidth() - 12 * 2,0);
                    itemList.setMargins(6,2);
                    int itemMaxW = itemList.getWidth() - itemList.barWidth;

                    for (int i = 0; i < AchievementScreen.taskRecords.length; i++)
                    {
                        for (int j = 0; j < AchievementScreen.dailyTasks.length; j++)
                        {
                            // Progress records are matched to task definitions by comparing the
                            // progress taskId with the definition id. Each matching pair
                            // adds one row, so a duplicate on either side adds a row per match.
                            if (AchievementScreen.taskRecords[i].taskId != AchievementScreen.dailyTasks[j].id) continue;
                            Widget menuRow = new Widget();

                            RichTextLabel taskNameLabel = new RichTextLabel();
                            // The title wraps to the row width minus both side margins and another
                            // 8 px.
                            taskNameLabel.setText("[meta fontColor=\"14483386\" /]" + AchievementScreen.dailyTasks[j].title,itemMaxW - 2 * itemList.marginX - 8, true);
                            taskNameLabel.setPosition(0,3);
                            menuRow.addChild(taskNameLabel);

                            RichTextLabel taskCondLabel = new RichTextLabel();
                            taskCondLabel.wordWrap = true;
                            // A finished task shows only the done text. Otherwise it shows
                            // progress as current/target, taken from the progress doneCount and the
                            // definition target.
                            taskCondLabel.setText(AchievementScreen.taskRecords[i].finished ? ("[meta fontColor=\"16768512\" /]已完成") : ("[meta fontColor=\"14483386\" /]进度:  [meta fontColor=\"16777215\" /]" + AchievementScreen.taskRecords[i].doneCount + "[meta fontColor=\"" + 16777215 + "\" /]/" + AchievementScreen.dailyTasks[j].target));
                            taskCondLabel.setPosition(taskNameLabel.getX(),taskNameLabel.getY() + taskNameLabel.getHeight() + 2);
                            menuRow.addChild(taskCondLabel);

                            RichTextLabel taskRewardLabel = new RichTextLabel();
                            taskRewardLabel.wordWrap = true;
                            taskRewardLabel.setText("[meta fontColor=\"14483386\" /]奖励" + "[meta fontColor=\"16777215\" /]" + AchievementScreen.dailyTasks[j].rewardPoints + "[meta fontColor=\"" + 14483386 + "\" /]" + "分");
                            // rewardX right-aligns the reward label against the usable row width.
                            // If that would leave less than 15 px after the progress text's right
                            // edge, the label drops below the progress line instead. For example,
                            // with a row width of 200, padding of 4 and a label 40 wide, rewardX =
                            // 200 - 8 - 8 - 40 - 2 = 142.
                            int rewardX = itemMaxW - 2 * itemList.marginX - 8 - taskRewardLabel.getWidth() - 2;
                            if (taskCondLabel.getX() + taskCondLabel.getWidth() + 5 + 10 > rewardX)
                            {
                                taskRewardLabel.setPosition(taskCondLabel.getX(),taskCondLabel.getY() + taskCondLabel.getHeight() + 2);
                            } else
                            {
                                taskRewardLabel.setPosition(rewardX,taskCondLabel.getY());
                            }

                            menuRow.addChild(taskRewardLabel);
                            menuRow.selectable = true;
                            menuRow.cornerRadius = 4;
                            // The row ends 3 px below the reward label, so a row grows when the
                            // reward label drops onto its own line.
                            menuRow.setSize(itemMaxW,taskRewardLabel.getY() + taskRewardLabel.getHeight() + 3);
                            // listHeight adds up the row heights. It becomes the list height
                            // below.
                            listHeight += menuRow.getHeight();
                            menuItems.addElement(menuRow);
                        }
                    }

                    // An empty vector means progress and definitions share no ids. This is handled
                    // the same way as having no data at all.
                    if (menuItems.size() != 0)
                    {
                        Widget[] menuElements = new Widget[menuItems.size()];
                        for (int mi = 0; mi < menuItems.size(); mi++)
                        {
                            menuElements[mi] = (Widget)menuItems.elementAt(mi);
                        }
                        itemList.setItems(0,menuElements);

                        // Caps the list at three fifths of the screen height. For example, on a
                        // screen 320 high the cap is 192, so rows totalling 250 px are cut to 192
                        // px, and the list gets focus colours, a border and focus on row 0 so it
                        // can be scrolled.
                        if (listHeight > this.height * 3 / 5)
                        {
                            listHeight = this.height * 3 / 5;
                            itemList.fill = -1;
                            itemList.focusColors = new int[] { 3104089, 3104089, 3104089 };
                            itemList.borderColor = 6532470;
                            itemList.setFocusIndex(0);
                            menuPanel.selectable = true;
                        } else
                        {
                            // All rows fit without scrolling, so focus colours and the border are
                            // cleared, hidden is set and the panel is not selectable.
                            itemList.fill = -1;
                            itemList.hidden = true;
                            itemList.focusColors = null;
                            itemList.borderColor = -1;
                            menuPanel.selectable = false;
                        }

                        // The final list height adds the top and bottom margins to the row total.
                        itemList.setSize(itemList.getWidth(),listHeight + 2 * itemList.marginY);
                        // The list sits 9 px from the panel's left edge and 1 px below the title
                        // icon.
                        itemList.setPosition(9,navIcon.getY() + navIcon.getHeight() + 1);
                        menuPanel.addChild(itemList);

                        // The panel height now follows the list, plus 13 px of padding at the
                        // bottom.
                        menuPanel.setSize(menuPanel.getWidth(),itemList.getY() + itemList.getHeight() + 13);
                        this.setFocusTarget(itemList);

                        // The panel is centred horizontally and anchored to the bottom edge, just
                        // above the command bar.
                        menuPanel.setPosition((this.width - menuPanel.getWidth()) / 2,this.height - menuPanel.getHeight() - this.getBarHeight());
                        this.addChild(menuPanel);
                    } else
                    {
                        this.showMessage("现在没有任务");
                    }
                }

                // Cleared after building, so the list is built once per progress reply. A later
                // progress reply would run this branch again.
                AchievementScreen.refreshPending = false;
            } else if ((AchievementScreen.mode == 1) && (this.resourcesLoaded))
            {
                if (this.loadingDialog != null)
                {
                    this.removeChild(this.loadingDialog);
                    this.loadingDialog = null;
                }

                this.buildAchievementGrid();

                AchievementScreen.refreshPending = false;
                // Clearing the flag means the next rebuild needs another resource event as well as
                // another progress reply.
                this.resourcesLoaded = false;
            }
        }
    }

    /**
     * Moves the overlay from any earlier parent to item. Passing null only detaches it.
     */
    public final void showOn(Widget item)
    {
        if (this.parentItem != null)
        {
            this.parentItem.removeOverlay(this);
        }

        this.parentItem = item;

        if (this.parentItem != null)
        {
            this.parentItem.addOverlay(this);
        }
    }

    /**
     * Returns true for events this screen consumes and otherwise defers to the superclass.
     */
    public final boolean handleEvent(Object event, Widget source)
    {
        if (event == this.closeButton)
        {
            // In mode 1 the first press only drops the wait dialog, which leaves the grid built
            // from cache usable. A second press closes the screen.
            if ((this.loadingDialog != null) && (AchievementScreen.mode == 1))
            {
                this.removeChild(this.loadingDialog);
                this.loadingDialog = null;

                this.updateSoftKey();

                return true;
            }

            // parentItem must have been set through showOn before the soft key can be
            // handled.
            this.parentItem.removeOverlay(this);
            return true;
        }
        // The resource download has finished. resourcesLoaded lets update rebuild the grid and
        // permits the empty-state popups.
        if (event == this.networkTask)
        {
            // Lets update perform the deferred grid rebuild once both replies are in. networkTask
            // is cleared because this event is expected once per screen.
            this.resourcesLoaded = true;
            this.networkTask = null;

            this.updateSoftKey();

            return true;
        }
        if (super.handleEvent(event,source))
        {
            return true;
        }

        return false;
    }

    /**
     * Rebuilds an image stored across several records under key plus V1_0 by joining the records
     * in order. Returns null when nothing is stored or when the joined bytes do not decode.
     */
    private static Image loadChunkedImage(String key)
    {
        byte[][] chunks = DataReader.loadRecords(key + "V1_0");
        if (chunks == null) return null;

        // fullData starts with one placeholder byte, and createImage skips it with offset 1 and
        // length minus 1. For example, chunks of 100 and 50 bytes produce 151 bytes, and bytes 1
        // to 150 are decoded.
        byte[] fullData = { 0 };
        for (int i = 0; i < chunks.length; i++)
        {
            byte[] merged = new byte[fullData.length + chunks[i].length];
            System.arraycopy(fullData,0,merged,0,fullData.length);
            System.arraycopy(chunks[i],0,merged,fullData.length,chunks[i].length);
            fullData = merged;
        }

        Image result = null;
        try
        {
            // Decode errors are swallowed and result stays null. buildAchievementGrid then returns
            // without building a grid.
            result = Image.createImage(fullData,1,fullData.length - 1);
        } catch (Exception _ex) {}

        return result;
    }

    /**
     * Calendar fields 1, 2 and 5 are YEAR, MONTH (zero-based) and DAY_OF_MONTH, packed as
     * yyyymmdd so that two days never share a stamp.
     */
    public static int getTodayDate()
    {
        // Uses the device's default time zone, so the stamp follows the local day. For example,
        // month index 2 and day 15 add 215 to year times 10000.
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        return cal.get(Calendar.YEAR) * 10000 + cal.get(Calendar.MONTH) * 100 + cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Builds a full-width panel holding a message and the loading animation, anchored above the
     * command bar. The caller adds it as a child and keeps it in loadingDialog.
     */
    private Widget buildMessageDialog(String msg)
    {
        ImageSprite dialog = new ImageSprite();
        dialog.setSize(this.width,0);

        RichTextLabel msgLabel = new RichTextLabel();
        // The message wraps to the dialog width minus 30 px.
        msgLabel.setText(msg,dialog.getWidth() - 20 - 10,true);
        msgLabel.setAlignment(1);
        msgLabel.foreground = 16768512;
        // contentWidth is the measured text width, which centres the wrapped text on the screen.
        msgLabel.setPosition((this.width - msgLabel.contentWidth) / 2,15);
        dialog.addChild(msgLabel);

        Event animation = LoadingScreen.loadAnimation();
        animation.setPosition((this.width - animation.getWidth()) / 2,msgLabel.getY() + msgLabel.getHeight());
        dialog.addChild(animation);

        // The dialog height ends 15 px below the animation.
        dialog.setSize(this.width,animation.getY() + animation.getHeight() + 10 + 5);

        dialog.setPosition((this.width - dialog.getWidth()) / 2,this.height - dialog.getHeight() - this.getBarHeight());

        return dialog;
    }

    /**
     * Builds the badge grid from achievements and progressRecords inside contentPanel and replaces
     * any earlier list. Missing data or a missing image makes it return quietly. The empty-state
     * popup appears only after the resource event, so the call from the constructor that works
     * from cache never closes the screen.
     */
    private void buildAchievementGrid()
    {
        this.updateSoftKey();

        if ((AchievementScreen.achievements == null) || (AchievementScreen.progressRecords == null) || (this.contentPanel == null))
        {
            if (this.resourcesLoaded)
            {
                this.showMessage("现在没有成就");
            }
            return;
        }

        if (this.achievementList != null)
        {
            this.contentPanel.removeChild(this.achievementList);
            this.achievementList = null;
        }

        // Removes 30 px from the panel height before the list share is taken.
        int availableH = this.contentPanel.getHeight() - 30;
        // Images 9 and 8 from comm.pak: the first is the cell background and the second becomes
        // badgeIcon.
        int[] badgeIconIds = { 9, 8 };
        Image[] badgeIconImgs = DataReader.loadImages(badgeIconIds,"/comm.pak");

        Image achievementImg = AchievementScreen.loadChunkedImage("glory.png");
        if (achievementImg == null) return;

        this.badgeIcon = new TileSprite(badgeIconImgs[1]);
        this.achievementList = new AchievementList(this);
        this.achievementList.setSize(this.contentPanel.getWidth() - 20 - 4,0);

        int totalH = 0;
        // The list gets four sevenths of the remaining height, and the description banner below it
        // uses the space left over. For example, a panel 240 high gives (240 - 30) * 4 / 7 = 120.
        availableH = availableH << 2;
        availableH /= 7;

        // Cells are treated as square: iconW serves as the cell width and, in totalH, as the row
        // height.
        int iconW = badgeIconImgs[0].getWidth();
        int availGridW = this.achievementList.getWidth() - 2 * this.marginX - this.achievementList.getReservedWidth();
        // first column count whose icons and 10px gaps no longer fit
        int col = 2;
        // For example, with iconW 40 and availGridW 200, three columns need 160 px and fit, but
        // four need 210 px, so the loop stops at 4 and columnCount becomes 3. Starting at 2 means
        // columnCount is never below 1.
        while (col * iconW + (col + 1) * 10 <= availGridW)
        {
            col++;
        }
        this.columnCount = col - 1;
        // Splits the leftover width evenly among columnCount + 1 spaces. In the example, (200 -
        // 120) / 4 = 20. Each cell is iconW + gap wide, with the icon inset by gap / 2.
        int gap = (availGridW - this.columnCount * iconW) / (this.columnCount + 1);
        // Ceiling division, so 7 achievements in 3 columns give 2 + 1 = 3 rows.
        this.rowCount = AchievementScreen.achievements.length / this.columnCount + (AchievementScreen.achievements.length % this.columnCount == 0 ? 0 : 1);
        this.achievementList.barX = 0;
        this.achievementList.foreground = 0;
        this.gridItems = new Widget[this.rowCount][];
        int validCells = 0;

        for (int row = 0; row < this.rowCount; row++)
        {
            Widget[] rowItems = new Widget[this.columnCount];
            for (int c = 0; c < this.columnCount; c++)
            {
                int cellIndex = row * this.columnCount + c;
                if (cellIndex < AchievementScreen.achievements.length)
                {
                    TileSprite cellBg = new TileSprite(badgeIconImgs[0]);
                    TileSprite starIcon = new TileSprite();
                    starIcon.configure(achievementImg,0,0,achievementImg.getWidth(),achievementImg.getHeight(),2,AchievementScreen.achievements.length);
                    starIcon.setPosition((cellBg.getWidth() - starIcon.getWidth()) / 2,(cellBg.getHeight() - starIcon.getHeight()) / 2);
                    cellBg.addChild(starIcon);

                    // Records where in progressRecords this achievement's entry sits, and is
                    // stored as the cell's int data. A match at position 0 is stored as -1, and no
                    // match leaves 0. refreshBanner treats -1 as 0.
                    int achIdx = 0;
                    for (int pi = 0; pi < AchievementScreen.progressRecords.length; pi++)
                    {
                        // Only the first matching progress record is used, because of the break
                        // below. If nothing matches, the star keeps the frame it was created with.
                        if (AchievementScreen.achievements[row * this.columnCount + c].id != AchievementScreen.progressRecords[pi].id) continue;
                        achIdx = pi;
                        if (pi == 0) achIdx = -1;
                        int starIdx = AchievementScreen.achievements[row * this.columnCount + c].starIndex;
                        // starIndex is 1-based, and each pair of frames belongs to one index, with
                        // the even frame for unfinished and the odd frame for finished. For
                        // example, starIndex 3 uses frame 4, or frame 5 once finished. Zero or
                        // out-of-range values fall back to frame 0.
                        if ((starIdx > 0) && (starIdx <= AchievementScreen.achievements.length))
                        {
                            if (AchievementScreen.progressRecords[pi].finished)
                            {
                                starIcon.setFrame(2 * (starIdx - 1) + 1);
                            } else
                            {
                                starIcon.setFrame(2 * (starIdx - 1));
                            }
                        } else
                        {
                            starIcon.setFrame(0);
                        }
                        break;
                    }

                    rowItems[c] = new Widget();
                    rowItems[c].selectable = true;
                    cellBg.setPosition(gap / 2,gap / 2);
                    rowItems[c].addChild(cellBg);
                    rowItems[c].setIntData(0,achIdx);
                    rowItems[c].setSize(cellBg.getWidth() + gap,cellBg.getHeight() + gap);
                    validCells++;
                } else
                {
                    rowItems[c] = null;
                }
            }
            // Each row adds gap + iconW to the total height. For example, 3 rows with gap 20 and
            // icon 40 give 180.
            totalH += gap + iconW;
            this.gridItems[row] = rowItems;
        }

        if (validCells > 0)
        {
            this.achievementList.setCells(this.gridItems);

            // When the rows overflow, the visible height is cut down to whole rows. For example,
            // with availableH 130 and rows 60 high, the loop stops at vr 2 because 180 > 130, and
            // availableH becomes 120.
            if (totalH > availableH)
            {
                for (int vr = 0; vr < this.rowCount; vr++)
                {
                    if ((gap + iconW) * (vr + 1) > availableH)
                    {
                        // This amounts to setting availableH to (gap + iconW) * vr.
                        availableH -= availableH - (gap + iconW) * vr;
                        break;
                    }
                }
            }

            this.achievementList.selectable = true;
            // If every row fits, hidden is set. Otherwise contentLength holds the full grid height
            // so the list can scroll through it.
            if (totalH <= availableH)
            {
                this.achievementList.hidden = true;
            } else
            {
                this.achievementList.contentLength = totalH;
            }

            this.achievementList.setMargins(0,0);
            this.achievementList.setSize(this.achievementList.getWidth(),availableH);
            // The list sits 10 px from the left and 5 px below the header icon.
            this.achievementList.setPosition(10,this.headerIcon.getY() + this.headerIcon.getHeight() + 5);
            this.achievementList.addChild(this.badgeIcon);
            this.contentPanel.addChild(this.achievementList);

            this.contentPanel.setSeparators(this.achievementList.getY() + this.achievementList.getHeight() + 2,1000);
            // Gives focus to the first cell, which triggers the first description. validCells > 0
            // guarantees at least one achievement, so gridItems[0][0] is non-null.
            this.achievementList.onFocusChanged(null,this.gridItems[0][0]);
        } else if (this.resourcesLoaded)
        {
            this.showMessage("没有找到成就");
        }
    }

    /**
     * Drops any wait dialog, then closes the screen through the close-button path. Because the
     * dialog is already gone, the mode-1 cancel branch is skipped. Finally it shows msg in a
     * confirm popup.
     */
    private void showMessage(String msg)
    {
        if (this.loadingDialog != null)
        {
            this.removeChild(this.loadingDialog);
            this.loadingDialog = null;
        }

        this.handleEvent(this.closeButton,new Widget());
        PopupDialog.showConfirm(msg);
    }

    static TileSprite getBadgeIcon(AchievementScreen screen)
    {
        return screen.badgeIcon;
    }

    static TextEditor getBanner(AchievementScreen screen)
    {
        return screen.descriptionBanner;
    }

    /**
     * Stores the given editor, which may be null, as the banner without removing the current one
     * from contentPanel.
     */
    static void clearBanner(AchievementScreen screen, TextEditor banner)
    {
        screen.descriptionBanner = banner;
    }

    /**
     * Rebuilds the description for the focused cell. The text takes achievements at the list's
     * focus index but progressRecords at focusIdx, so the two indices address different arrays.
     */
    static void refreshBanner(AchievementScreen screen, int focusIdx)
    {
        // While a wait dialog is shown no banner is built, so the banner cannot appear over the
        // dialog.
        if (screen.loadingDialog != null) return;

        if (screen.descriptionBanner != null)
        {
            screen.contentPanel.removeChild(screen.descriptionBanner);
            screen.descriptionBanner = null;
        }

        if (focusIdx == -1)
        {
            focusIdx = 0;
        }

        screen.descriptionBanner = new TextEditor();
        screen.descriptionBanner.setMargins(0,0);
        screen.descriptionBanner.hidden = true;
        screen.descriptionBanner.autoRepeat = true;
        screen.descriptionBanner.smallStep = 1;
        screen.descriptionBanner.repeatDelay = 1000;
        screen.descriptionBanner.holdDelay = 1000;

        int fontH = AppManager.defaultFont.getHeight();
        // The line height is at least the default font height.
        screen.descriptionBanner.content.lineHeight = Math.max(UiHelper.lineHeight,fontH);

        int elemIdx = screen.achievementList.getFocusIndex();
        String descText = "[meta fontColor=\"16768512\" /]" + AchievementScreen.achievements[elemIdx].description + "\n";
        String nameText = "[meta fontColor=\"14483386\" /]" + AchievementScreen.achievements[elemIdx].title + "\n";
        String prefix;
        // A finished achievement shows only the done text. Otherwise it shows current/target,
        // taken from the progress doneCount and the definition target.
        if (AchievementScreen.progressRecords[focusIdx].finished)
        {
            prefix = "[meta fontColor=\"16768512\" /]完成";
        } else
        {
            prefix = "[meta fontColor=\"14483386\" /]进度:  [meta fontColor=\"14483386\" /]" + AchievementScreen.progressRecords[focusIdx].doneCount + "[meta fontColor=\"" + 14483386 + "\" /]" + "/" + AchievementScreen.achievements[elemIdx].target;
        }
        // The reward text is appended only when the reward is non-zero.
        if (AchievementScreen.achievements[elemIdx].rewardPoints != 0)
        {
            prefix += "[meta fontColor=\"" + 14483386 + "\" /]" + "  奖励积分:  " + "[meta fontColor=\"" + 14483386 + "\" /]" + AchievementScreen.achievements[elemIdx].rewardPoints;
        }

        // The banner sits 18 px from the left and 8 px below the grid list.
        screen.descriptionBanner.setPosition(18,screen.achievementList.getY() + screen.achievementList.getHeight() + 8);

        int availH = screen.contentPanel.getHeight() - screen.descriptionBanner.getY() - 10 - 10;
        int rowH = new RichTextLabel("国").getHeight() - 3;
        // Rounds the height down to whole text lines plus 2 px. The line height comes from
        // measuring a one-character label and subtracting 3. For example, availH 100 and rowH 15
        // give 6 * 15 + 2 = 92.
        int bannerHeight = availH / rowH * rowH + 2;

        screen.descriptionBanner.setSize(screen.contentPanel.getWidth() - 20 - 16,bannerHeight);
        screen.descriptionBanner.setTextAndWrap(descText + nameText + prefix,true);
        screen.descriptionBanner.selectable = false;
        screen.contentPanel.addChild(screen.descriptionBanner);
    }

    /**
     * Loads cached definitions into dailyTasks and achievements, then requests protocol 100 and
     * sends the cached taskVersion. A cache saved for another account resets the version to 0 and
     * skips the split.
     */
    public static void syncTasks()
    {
        ItemListData requestData = UiHelper.createRequest(GameApp.config.accountId);

        readCache:
        {
            // Record 0 holds the account id and version, and each later record holds one
            // definition in the order saveTasks wrote it.
            byte[][] cached = DataReader.loadRecords(AchievementScreen.taskDetailKey);
            if ((cached != null) && (cached.length > 0))
            {
                int recordCount = cached.length;
                // Record 0 is the header, so there is one fewer definition than there are records.
                RecordData[] cachedTasks = new RecordData[recordCount - 1];
                for (int i = 0; i < recordCount; i++)
                {
                    ByteArrayInputStream bais = new ByteArrayInputStream(cached[i]);
                    DataInputStream dis = new DataInputStream(bais);
                    RecordData rd;
                    if (i == 0)
                    {
                        try
                        {
                            if (dis.readInt() != (int)GameApp.config.accountId)
                            {
                                AchievementScreen.taskVersion = 0;
                                // Leaving the labelled block skips splitByState, so the definition
                                // arrays keep whatever they held before.
                                break readCache;
                            }
                            AchievementScreen.taskVersion = dis.readInt();
                        } catch (Exception _ex) {}
                        continue;
                    }
                    rd = new RecordData();
                    try
                    {
                        // The field order must match saveTasks exactly, because the fields are
                        // read back by position.
                        rd.id = dis.readInt();
                        rd.levelValue = dis.readShort();
                        rd.countValue = dis.readShort();
                        rd.kind = dis.readShort();
                        rd.starIndex = dis.readShort();
                        rd.sizeValue = dis.readShort();
                        rd.target = dis.readInt();
                        rd.rewardPoints = dis.readInt();
                        rd.costValue = dis.readInt();
                        rd.title = dis.readUTF();
                        rd.description = dis.readUTF();
                        rd.rewardValue = dis.readInt();
                        rd.flagValue2 = dis.readShort();
                        cachedTasks[i - 1] = rd;
                    } catch (Exception _ex) {}
                }

                AchievementScreen.splitByState(cachedTasks);
            }
        }

        DataWriter localWriter = new DataWriter();
        try
        {
            // Payload field 0 holds the short 1002 and field 1 holds the version the caller
            // already has.
            localWriter.writeShort((short)1002,0);
            localWriter.writeInt(AchievementScreen.taskVersion,1);
        } catch (Exception _ex2)
        {
            _ex2.printStackTrace();
        }

        byte[] protocolPayload = null;
        try
        {
            protocolPayload = localWriter.toByteArray();
        } catch (Exception _ex2) {}

        // buildPacket wraps the payload under protocol id 100. addRequest then tags it with
        // command 22, which handleCommand routes to handleReply.
        DataWriter protocolMsg = AchievementScreen.buildPacket((short)100,protocolPayload);

        byte[] finalData = UiHelper.addRequest((short)22,requestData,protocolMsg);
        GameApp.getApp().sendRequest(finalData);
    }

    /**
     * Works like the request half of syncTasks but uses protocol 101 and progressVersion. It reads
     * no cache; loadProgress supplies the cached records.
     */
    private static void syncProgress()
    {
        ItemListData requestData = UiHelper.createRequest(GameApp.config.accountId);

        DataWriter localWriter = new DataWriter();
        try
        {
            localWriter.writeShort((short)1002,0);
            localWriter.writeInt(AchievementScreen.progressVersion,1);
        } catch (Exception _ex)
        {
            _ex.printStackTrace();
        }

        byte[] protocolPayload = null;
        try
        {
            protocolPayload = localWriter.toByteArray();
        } catch (Exception _ex) {}

        DataWriter protocolMsg = AchievementScreen.buildPacket((short)101,protocolPayload);

        byte[] finalData = UiHelper.addRequest((short)22,requestData,protocolMsg);
        GameApp.getApp().sendRequest(finalData);
    }

    /**
     * Reads back the record the mode-0 constructor writes. A record saved for another account sets
     * todayDate to 0.
     */
    public static void loadLastCheckDate()
    {
        byte[][] cached = DataReader.loadRecords(AchievementScreen.lastCheckKey);
        if (cached == null) return;

        ByteArrayInputStream bais = new ByteArrayInputStream(cached[0]);
        DataInputStream dis = new DataInputStream(bais);
        try
        {
            if (dis.readInt() != (int)GameApp.config.accountId)
            {
                AchievementScreen.todayDate = 0;
                return;
            }
            AchievementScreen.todayDate = dis.readInt();
        } catch (Exception _ex) {}
    }

    /**
     * Writes one header record (account id and version) followed by one record per definition, in
     * array order. Every element of tasks must be non-null.
     */
    private static void saveTasks(int version, RecordData[] tasks)
    {
        if (tasks == null) return;

        byte[][] cacheData = new byte[tasks.length + 1][];

        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt((int)GameApp.config.accountId);
            dos.writeInt(version);
            cacheData[0] = baos.toByteArray();
        } catch (Exception _ex) {}

        for (int i = 0; i < tasks.length; i++)
        {
            try
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeInt(tasks[i].id);
                dos.writeShort(tasks[i].levelValue);
                dos.writeShort(tasks[i].countValue);
                dos.writeShort(tasks[i].kind);
                dos.writeShort(tasks[i].starIndex);
                dos.writeShort(tasks[i].sizeValue);
                dos.writeInt(tasks[i].target);
                dos.writeInt(tasks[i].rewardPoints);
                dos.writeInt(tasks[i].costValue);
                dos.writeUTF(tasks[i].title);
                dos.writeUTF(tasks[i].description);
                dos.writeInt(tasks[i].rewardValue);
                dos.writeShort(tasks[i].flagValue2);
                cacheData[i + 1] = baos.toByteArray();
            } catch (Exception _ex) {}
        }

        DataReader.saveRecords(AchievementScreen.taskDetailKey,cacheData);
    }

    private static void saveProgress()
    {
        if ((AchievementScreen.taskRecords == null) && (AchievementScreen.progressRecords == null)) return;

        // Room for one header record, then the task-progress records, then the
        // achievement-progress records. The header stores both counts so loadProgress can tell
        // where one group ends.
        byte[][] cacheData = new byte[AchievementScreen.taskRecords.length + AchievementScreen.progressRecords.length + 1][];
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt((int)GameApp.config.accountId);
            dos.writeInt(AchievementScreen.progressVersion);
            dos.writeInt(AchievementScreen.taskRecords.length);
            dos.writeInt(AchievementScreen.progressRecords.length);
            cacheData[0] = baos.toByteArray();
        } catch (Exception _ex) {}

        for (int i = 0; i < AchievementScreen.taskRecords.length; i++)
        {
            try
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeInt(AchievementScreen.taskRecords[i].taskId);
                dos.writeShort(AchievementScreen.taskRecords[i].flags);
                dos.writeShort(AchievementScreen.taskRecords[i].kind);
                dos.writeInt(AchievementScreen.taskRecords[i].doneCount);
                dos.writeInt(AchievementScreen.taskRecords[i].offset);
                dos.writeInt(AchievementScreen.taskRecords[i].count);
                dos.writeBoolean(AchievementScreen.taskRecords[i].finished);
                cacheData[i + 1] = baos.toByteArray();
            } catch (Exception _ex) {}
        }

        for (int i = 0; i < AchievementScreen.progressRecords.length; i++)
        {
            try
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeInt(AchievementScreen.progressRecords[i].id);
                dos.writeShort(AchievementScreen.progressRecords[i].kind);
                dos.writeInt(AchievementScreen.progressRecords[i].doneCount);
                dos.writeInt(AchievementScreen.progressRecords[i].y);
                dos.writeInt(AchievementScreen.progressRecords[i].count);
                dos.writeBoolean(AchievementScreen.progressRecords[i].finished);
                cacheData[i + AchievementScreen.taskRecords.length + 1] = baos.toByteArray();
            } catch (Exception _ex) {}
        }

        DataReader.saveRecords(AchievementScreen.taskProgressKey,cacheData);
    }

    /**
     * Reads back what saveProgress wrote. Both arrays are reset first, so a cache saved for
     * another account leaves them null and progressVersion at 0, and the next syncProgress then
     * sends 0.
     */
    private static void loadProgress()
    {
        byte[][] cached = DataReader.loadRecords(AchievementScreen.taskProgressKey);
        if ((cached == null) || (cached.length <= 0)) return;

        ByteArrayInputStream bais = new ByteArrayInputStream(cached[0]);
        DataInputStream dis = new DataInputStream(bais);
        AchievementScreen.taskRecords = null;
        AchievementScreen.progressRecords = null;
        int taskCount = 0;
        int progressCount = 0;
        try
        {
            if (dis.readInt() != (int)GameApp.config.accountId)
            {
                AchievementScreen.progressVersion = 0;
                return;
            }
            AchievementScreen.progressVersion = dis.readInt();
            taskCount = dis.readInt();
            progressCount = dis.readInt();
        } catch (Exception _ex) {}

        // The counts from the header decide the split: task records start at record 1, and
        // achievement records start at record taskCount + 1.
        AchievementScreen.taskRecords = new Record[taskCount];
        AchievementScreen.progressRecords = new ItemRecord[progressCount];

        for (int i = 0; i < taskCount; i++)
        {
            ByteArrayInputStream bais2 = new ByteArrayInputStream(cached[i + 1]);
            DataInputStream dis2 = new DataInputStream(bais2);
            Record r = new Record();
            try
            {
                r.taskId = dis2.readInt();
                r.flags = dis2.readShort();
                r.kind = dis2.readShort();
                r.doneCount = dis2.readInt();
                r.offset = dis2.readInt();
                r.count = dis2.readInt();
                r.finished = dis2.readBoolean();
                AchievementScreen.taskRecords[i] = r;
            } catch (Exception _ex) {}
        }

        for (int i = 0; i < progressCount; i++)
        {
            ByteArrayInputStream bais2 = new ByteArrayInputStream(cached[i + 1 + taskCount]);
            DataInputStream dis2 = new DataInputStream(bais2);
            ItemRecord r = new ItemRecord();
            try
            {
                r.id = dis2.readInt();
                r.kind = dis2.readShort();
                r.doneCount = dis2.readInt();
                r.y = dis2.readInt();
                r.count = dis2.readInt();
                r.finished = dis2.readBoolean();
                AchievementScreen.progressRecords[i] = r;
            } catch (Exception _ex) {}
        }
    }

    /**
     * Nests the payload as field 2 of an inner message, with protocolId in field 0 and the
     * constant 1 in field 1. The inner message is then serialized into field 0 of an envelope.
     * handleReply unwraps the two layers in reverse.
     */
    private static DataWriter buildPacket(short protocolId, byte[] payload)
    {
        DataWriter outer = new DataWriter();
        try
        {
            outer.writeShort(protocolId,0);
            outer.writeShort((short)1,1);
            outer.writeBytes(payload,2);
        } catch (Exception _ex) {}

        byte[] serialized = null;
        try
        {
            serialized = outer.toByteArray();
        } catch (Exception _ex) {}

        DataWriter envelope = new DataWriter();
        try
        {
            envelope.writeBytes(serialized,0);
        } catch (Exception _ex) {}

        return envelope;
    }

    /**
     * The superclass gets the first chance at every command. Command 22 carries protocol replies.
     * Command 504 passes the resource response to EventDispatcher and then runs networkTask, which
     * leads to the completion event in handleEvent.
     */
    public final boolean handleCommand(int cmd, Object args)
    {
        if (super.handleCommand(cmd,args))
        {
            return true;
        }

        switch (cmd)
        {
        case 22:
            return AchievementScreen.handleReply(args);

        case 504:
            EventDispatcher.handleResponse(args);
            this.networkTask.run();
            return true;
        }

        return false;
    }

    /**
     * Returns false only for unknown protocol ids or when unwrapping the envelope fails. Decode
     * errors inside a known protocol are printed and still count as handled.
     */
    public static boolean handleReply(Object raw)
    {
        int[] idList = new int[2];
        DataReader packer = (DataReader)raw;

        try
        {
            // Unwraps envelope field 0, mirroring the last step of buildPacket.
            byte[] itemBytes = packer.readBytes(0,true);
            packer = new DataReader(itemBytes);
        } catch (Exception _ex)
        {
            _ex.printStackTrace();
        }

        try
        {
            short protoId = packer.readShort(0,true);
            // Field 1, the constant written by buildPacket, is read and discarded.
            packer.readShort(1,true);
            byte[] packetBytes = packer.readBytes(2,true);
            DataReader pktPacker = new DataReader(packetBytes);

            switch (protoId)
            {
            case 100:
                {
                    // Set before decoding, so a failed or version-0 reply still counts as loaded
                    // and update can proceed.
                    AchievementScreen.dataLoaded = true;
                    try
                    {
                        int ver = pktPacker.readInt(0,true);
                        // A reply with version 0 changes nothing beyond the dataLoaded flag.
                        if (ver == 0) return true;
                        // Field 1 holds the list. Header type 9 marks the list, and type 10 marks
                        // each record inside it.
                        if (pktPacker.hasField(1))
                        {
                            idList = new int[2];
                            pktPacker.readHeader(idList);
                            switch (idList[0])
                            {
                            case 9:
                                {
                                    int sz;
                                    if ((sz = pktPacker.readInt(0,true)) < 0)
                                    {
                                        throw new GameException("iSize_46 invalid: " + sz);
                                    }
                                    RecordData[] recs = new RecordData[sz];
                                    for (int i = 0; i < sz; i++)
                                    {
                                        recs[i] = new RecordData();
                                        try
                                        {
                                            if (pktPacker.hasField(0))
                                            {
                                                idList = new int[2];
                                                pktPacker.readHeader(idList);
                                                switch (idList[0])
                                                {
                                                case 10:
                                                    recs[i].id = pktPacker.readInt(0,true);
                                                    recs[i].levelValue = pktPacker.readShort(1,true);
                                                    recs[i].countValue = pktPacker.readShort(2,true);
                                                    recs[i].kind = pktPacker.readShort(3,true);
                                                    recs[i].starIndex = pktPacker.readShort(4,true);
                                                    recs[i].sizeValue = pktPacker.readShort(5,true);
                                                    recs[i].target = pktPacker.readInt(6,true);
                                                    recs[i].rewardPoints = pktPacker.readInt(7,true);
                                                    recs[i].costValue = pktPacker.readInt(8,true);
                                                    recs[i].title = pktPacker.readString(9,true);
                                                    recs[i].description = pktPacker.readString(10,true);
                                                    recs[i].rewardValue = pktPacker.readInt(11,true);
                                                    recs[i].flagValue2 = pktPacker.readShort(12,true);
                                                    pktPacker.endMessage();
                                                    break;

                                                default:
                                                    throw new GameException("type mismatch.");
                                                }
                                            } else
                                            {
                                                throw new GameException("isRequire_46 field not exist.");
                                            }

                                            continue;
                                        } catch (Exception _ex)
                                        {
                                            // Any error in one record aborts the whole list.
                                            // Because recs is local, the stored definitions change
                                            // only after every record has decoded.
                                            throw new Exception(" read msg decode error ");
                                        }
                                    }

                                    // The definitions are cached under the reply's version and
                                    // then split into dailyTasks and achievements.
                                    saveTasks(ver,recs);
                                    splitByState(recs);
                                    return true;
                                }

                            default:
                                throw new GameException("type mismatch.");
                            }
                        }
                        throw new GameException("isRequire_45 field not exist...");
                    } catch (Exception ex)
                    {
                        ex.printStackTrace();
                        return true;
                    }
                }

            case 101:
                // Set even when decoding fails, which lets update rebuild from whatever is
                // held.
                AchievementScreen.refreshPending = true;
                try
                {
                    int ver = pktPacker.readInt(0,true);
                    if (ver == 0) return true;
                    // progressVersion is updated before the lists are decoded. taskRecords is
                    // replaced as decoding proceeds, unlike protocol 100, which decodes into a
                    // local array.
                    AchievementScreen.progressVersion = ver;
                    if (pktPacker.hasField(1))
                    {
                        idList = new int[2];
                        pktPacker.readHeader(idList);
                        switch (idList[0])
                        {
                        case 9:
                            {
                                int sz;
                                if ((sz = pktPacker.readInt(0,true)) < 0)
                                {
                                    throw new GameException("iSize_66 invalid: " + sz);
                                }
                                AchievementScreen.taskRecords = new Record[sz];
                                for (int i = 0; i < sz; i++)
                                {
                                    AchievementScreen.taskRecords[i] = new Record();
                                    try
                                    {
                                        if (pktPacker.hasField(0))
                                        {
                                            idList = new int[2];
                                            pktPacker.readHeader(idList);
                                            switch (idList[0])
                                            {
                                            case 10:
                                                AchievementScreen.taskRecords[i].taskId = pktPacker.readInt(0,true);
                                                AchievementScreen.taskRecords[i].flags = pktPacker.readShort(1,true);
                                                AchievementScreen.taskRecords[i].kind = pktPacker.readShort(2,true);
                                                AchievementScreen.taskRecords[i].doneCount = pktPacker.readInt(3,true);
                                                AchievementScreen.taskRecords[i].offset = pktPacker.readInt(4,true);
                                                AchievementScreen.taskRecords[i].count = pktPacker.readInt(5,true);
                                                AchievementScreen.taskRecords[i].finished = pktPacker.readBoolean(6,true);
                                                pktPacker.endMessage();
                                                break;

                                            default:
                                                throw new GameException("type mismatch.");
                                            }
                                        } else
                                        {
                                            throw new GameException("isRequire_66 field not exist.");
                                        }

                                        continue;
                                    } catch (Exception _ex)
                                    {
                                        throw new Exception(" read msg decode error ");
                                    }
                                }

                                // Field 2 holds the achievement-progress list, which comes after
                                // the task-progress list.
                                if (pktPacker.hasField(2))
                                {
                                    idList = new int[2];
                                    pktPacker.readHeader(idList);
                                    switch (idList[0])
                                    {
                                    case 9:
                                        {
                                            int progressSize;
                                            if ((progressSize = pktPacker.readInt(0,true)) < 0)
                                            {
                                                throw new GameException("iSize_75 invalid: " + progressSize);
                                            }
                                            AchievementScreen.progressRecords = new ItemRecord[progressSize];
                                            for (int i = 0; i < progressSize; i++)
                                            {
                                                AchievementScreen.progressRecords[i] = new ItemRecord();
                                                try
                                                {
                                                    if (pktPacker.hasField(0))
                                                    {
                                                        idList = new int[2];
                                                        pktPacker.readHeader(idList);
                                                        switch (idList[0])
                                                        {
                                                        case 10:
                                                            AchievementScreen.progressRecords[i].id = pktPacker.readInt(0,true);
                                                            AchievementScreen.progressRecords[i].kind = pktPacker.readShort(1,true);
                                                            AchievementScreen.progressRecords[i].doneCount = pktPacker.readInt(2,true);
                                                            AchievementScreen.progressRecords[i].y = pktPacker.readInt(3,true);
                                                            AchievementScreen.progressRecords[i].count = pktPacker.readInt(4,true);
                                                            AchievementScreen.progressRecords[i].finished = pktPacker.readBoolean(5,true);
                                                            pktPacker.endMessage();
                                                            break;

                                                        default:
                                                            throw new GameException("type mismatch.");
                                                        }
                                                    } else
                                                    {
                                                        throw new GameException("isRequire_75 field not exist.");
                                                    }

                                                    continue;
                                                } catch (Exception _ex)
                                                {
                                                    throw new Exception(" read msg decode error ");
                                                }
                                            }

                                            // The cache is written only after both lists have
                                            // decoded.
                                            AchievementScreen.saveProgress();
                                            return true;
                                        }

                                    default:
                                        throw new GameException("type mismatch.");
                                    }
                                }
                                throw new GameException("isRequire_74 field not exist...");
                            }

                        default:
                            throw new GameException("type mismatch.");
                        }
                    }
                    throw new GameException("isRequire_65 field not exist...");
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                    return true;
                }

            // The reward reply has a short, which is discarded, followed by an int array stored in
            // rewardIds. On a decode error rewardIds becomes null.
            case 102:
                int[] rewardArr = null;
                try
                {
                    pktPacker.readShort(0,true);
                    rewardArr = pktPacker.readIntArray(1,true);
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                AchievementScreen.rewardIds = rewardArr;
                break;

            default:
                return false;
            }
        } catch (Exception _ex3)
        {
            return false;
        }

        return true;
    }

    /**
     * Splits definitions by kind. Value 2 goes to achievements and everything else to dailyTasks,
     * keeping the original order. Every element must be non-null.
     */
    private static void splitByState(RecordData[] recs)
    {
        if (recs == null) return;
        int achievementCount = 0;
        for (int i = 0; i < recs.length; i++)
        {
            if (recs[i].kind == 2)
            {
                achievementCount++;
            }
        }
        // Array sizes come from the count, so both arrays are exactly filled. For example, five
        // definitions with two of kind 2 give three daily tasks and two achievements.
        AchievementScreen.dailyTasks = new RecordData[recs.length - achievementCount];
        AchievementScreen.achievements = new RecordData[achievementCount];
        int achievementIdx = 0;
        int taskIdx = 0;
        for (int i = 0; i < recs.length; i++)
        {
            if (recs[i].kind == 2)
            {
                AchievementScreen.achievements[achievementIdx++] = recs[i];
            } else
            {
                AchievementScreen.dailyTasks[taskIdx++] = recs[i];
            }
        }
    }

    /**
     * 0 selects the task list and 1 the achievement grid. It is read in the constructor, update
     * and handleEvent, so it must be set before construction and not changed while a screen is
     * open.
     */
    public static int             mode           = 0;

    /**
     * Record-store keys for the definition cache, the progress cache and the last-check date.
     */
    private static String         taskDetailKey   = "QQRMS_TaskDetail";
    private static String         taskProgressKey = "QQRMS_TaskProgress";
    private static String         lastCheckKey    = "QQRMS_LastCheckTaskDate";

    /**
     * taskRecords holds daily-task progress matched on taskId. progressRecords holds achievement
     * progress matched on id.
     */
    private static Record[]       taskRecords     = null;
    private static ItemRecord[]   progressRecords = null;

    /**
     * Versions sent with requests 100 and 101. Zero is sent when there is no usable cache for this
     * account.
     */
    private static int            taskVersion  = 0;
    private static int            progressVersion = 0;

    /**
     * Date stamp packed by getTodayDate, or 0 when the stored record belongs to another account.
     */
    public static int             todayDate      = 0;
    public static int[]           rewardIds     = null;

    /**
     * Shared by every instance. refreshPending is set by each protocol-101 reply and cleared by
     * update after a rebuild. dataLoaded is set only by protocol-100 replies and is never cleared
     * within this class.
     */
    private static boolean        refreshPending = false;
    private static boolean        dataLoaded     = false;

    /**
     * Filled only by splitByState. Both arrays are replaced together.
     */
    public static RecordData[]        dailyTasks    = null;
    public static RecordData[]        achievements   = null;

    /**
     * Set to 1 in the constructor and recomputed in buildAchievementGrid, which also uses it for
     * cell index arithmetic.
     */
    private int            columnCount;

}
