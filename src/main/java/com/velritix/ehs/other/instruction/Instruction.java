/*
 * Models one inspection instruction as a set of items keyed by string id, plus region, trade,
 * township, project, report metadata and user access lists. It can be passed between Android
 * components as a Parcelable, and the getters marked with Firestore's Exclude annotation are left
 * out of Firestore's mapping because they are computed from other fields. Every method that adds,
 * replaces, removes, bulk-submits or changes the status of items ends by calling updateStats,
 * which recounts the cached per-status totals. The Parcel constructor must read fields in exactly
 * the order writeToParcel writes them.
 */
package com.velritix.ehs.other.instruction;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.firestore.Exclude;
import com.velritix.ehs.other.InstructionTrade;
import com.velritix.ehs.other.MyUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class Instruction implements Parcelable {

    private static final String TAG = Instruction.class.getSimpleName();

    /**
     * Region codes are indexes into arrayRegion, so the array order must stay Central, Southern,
     * Northern to match the values 0, 1 and 2.
     */
    public static int REGION_CENTRAL = 0;
    public static int REGION_SOUTHERN = 1;
    public static int REGION_NORTHERN = 2;
    public static String REGION_CENTRAL_STRING = "Central";
    public static String REGION_NORTHERN_STRING = "Northern";
    public static String REGION_SOUTHERN_STRING = "Southern";
    public static String[] arrayRegion = {REGION_CENTRAL_STRING, REGION_SOUTHERN_STRING, REGION_NORTHERN_STRING};

    /**
     * Trade codes 0 to 7 are indexes into both arrayTrade and arrayTradeReportName, so those two
     * arrays must keep the same order as these constants.
     */
    public static int TRADE_QUALITY_MAIN = 0;
    public static int TRADE_QUALITY_ROAD_AND_DRAINAGE = 1;
    public static int TRADE_QUALITY_SEWERAGE = 2;
    public static int TRADE_QUALITY_WATER_RETICULATION = 3;
    public static int TRADE_QUALITY_HARD_LANDSCAPE = 4;
    public static int TRADE_QUALITY_SOFT_LANDSCAPE = 5;
    public static int TRADE_SAFETY_HEALTH = 6;
    public static int TRADE_ENVIRONMENT = 7;
    public static String TRADE_QUALITY_MAIN_STRING = "Quality - Main";
    public static String TRADE_QUALITY_ROAD_AND_DRAINAGE_STRING = "Quality - Road & Drainage";
    public static String TRADE_QUALITY_SEWERAGE_STRING = "Quality - Sewerage";
    public static String TRADE_QUALITY_WATER_RETICULATION_STRING = "Quality - Water Reticulation";
    public static String TRADE_QUALITY_HARD_LANDSCAPE_STRING = "Quality - Hard Landscape";
    public static String TRADE_QUALITY_SOFT_LANDSCAPE_STRING = "Quality - Soft Landscape";
    public static String TRADE_SAFETY_HEALTH_STRING = "Safety & Health";
    public static String TRADE_ENVIRONMENT_STRING = "Environment";
    public static String[] arrayTrade = {TRADE_QUALITY_MAIN_STRING,
            TRADE_QUALITY_ROAD_AND_DRAINAGE_STRING,
            TRADE_QUALITY_SEWERAGE_STRING,
            TRADE_QUALITY_WATER_RETICULATION_STRING,
            TRADE_QUALITY_HARD_LANDSCAPE_STRING,
            TRADE_QUALITY_SOFT_LANDSCAPE_STRING,
            TRADE_SAFETY_HEALTH_STRING,
            TRADE_ENVIRONMENT_STRING};

    /**
     * Indexed by trade in generateReportFileName to build the PDF name, so it needs one entry per
     * trade code.
     */
    public static String TRADE_QUALITY_MAIN_REPORT_NAME = "Site Quality Main Inspection Report";
    public static String TRADE_QUALITY_ROAD_AND_DRAINAGE_REPORT_NAME = "Site Quality Road & Drainage Inspection Report";
    public static String TRADE_QUALITY_SEWERAGE_REPORT_NAME = "Site Quality Sewerage Inspection Report";
    public static String TRADE_QUALITY_WATER_RETICULATION_REPORT_NAME = "Site Quality Water Reticulation Inspection Report";
    public static String TRADE_QUALITY_HARD_LANDSCAPE_REPORT_NAME = "Site Quality Hard Landscape Inspection Report";
    public static String TRADE_QUALITY_SOFT_LANDSCAPE_REPORT_NAME = "Site Quality Soft Landscape Inspection Report";
    public static String TRADE_SAFETY_HEALTH_REPORT_NAME = "Site Safety & Health Inspection Report";
    public static String TRADE_ENVIRONMENT_REPORT_NAME = "Site Environment Inspection Report";
    public static String[] arrayTradeReportName = {
            TRADE_QUALITY_MAIN_REPORT_NAME,
            TRADE_QUALITY_ROAD_AND_DRAINAGE_REPORT_NAME,
            TRADE_QUALITY_SEWERAGE_REPORT_NAME,
            TRADE_QUALITY_WATER_RETICULATION_REPORT_NAME,
            TRADE_QUALITY_HARD_LANDSCAPE_REPORT_NAME,
            TRADE_QUALITY_SOFT_LANDSCAPE_REPORT_NAME,
            TRADE_SAFETY_HEALTH_REPORT_NAME,
            TRADE_ENVIRONMENT_REPORT_NAME};

    public static int MOVE_ITEM_UP = 1;
    public static int MOVE_ITEM_DOWN = -1;

    private String instructionId;
    private String inspectorId;
    private String inspectorName;
    private String inspectorInitials;
    private String contractorCompanyId;
    private String contractorCompanyName;

    /**
     * Trade fields start at the InstructionTrade "not applicable" values rather than null, so an
     * instruction that was never assigned a trade still reports a placeholder.
     */
    private int region = REGION_CENTRAL;
    private int trade = InstructionTrade.TRADE_DEPRECATED;
    private String tradeId = InstructionTrade.TRADE_ID_NA_STRING;
    private String tradeName = InstructionTrade.TRADE_NAME_NA_STRING;
    private int tradeType = InstructionTrade.TRADE_TYPE_NA;
    private String tradeTypeName;
    private String townshipName;
    private String townshipId;
    private String projectName;
    private String projectId;
    private Date dateCreated;

    private boolean notifyInspector = false;
    private boolean notifyContractor = false;

    private String reportFilename;
    private String reportUrl;
    private Date reportDateGenerated;

    private String rectifiedReportFilename;
    private String rectifiedReportUrl;
    private Date rectifiedReportDateGenerated;

    /**
     * Item map keyed by item id. The setters copy entries into this same instance instead of
     * swapping it, so a reference obtained from getInstructionItems keeps seeing updates.
     */
    private HashMap<String, InstructionItem> instructionItems = new HashMap<>();
    private List<String> readAccessUsers = new ArrayList<>();
    private List<String> writeAccessUsers = new ArrayList<>();

    /**
     * Cached counters that only updateStats recomputes. Changing the map directly through
     * getInstructionItems leaves them stale until updateStats is called.
     */
    private int totalItems = 0;
    private int totalInProgress = 0;
    private int totalSubmitted = 0;
    private int totalRectified = 0;
    private int totalVerified = 0;
    private int totalClosed = 0;

    /**
     * No-argument constructor, as Firestore needs when it builds objects from documents. It stamps
     * dateCreated with the current time and, unlike the field initializer, sets tradeTypeName to
     * the placeholder name.
     */
    public Instruction(){
        instructionId = null;
        inspectorId = null;
        inspectorName = null;
        inspectorInitials = null;
        contractorCompanyId = null;
        contractorCompanyName = null;
        region = REGION_CENTRAL;

        trade = InstructionTrade.TRADE_DEPRECATED;
        tradeId = InstructionTrade.TRADE_ID_NA_STRING;
        tradeName = InstructionTrade.TRADE_NAME_NA_STRING;
        tradeType = InstructionTrade.TRADE_TYPE_NA;
        tradeTypeName = InstructionTrade.TRADE_TYPE_NAME_NA_STRING;
        townshipName = null;
        townshipId = null;
        projectName = null;
        projectId = null;
        dateCreated = new Date();
        notifyInspector = false;
        notifyContractor = false;

        reportFilename = null;
        reportUrl = null;
        reportDateGenerated = null;

        rectifiedReportFilename = null;
        rectifiedReportUrl = null;
        rectifiedReportDateGenerated = null;

        totalItems = 0;
        totalInProgress = 0;
        totalSubmitted = 0;
        totalRectified = 0;
        totalVerified = 0;
        totalClosed = 0;
    }

    /**
     * Rebuilds an instance from a Parcel. Each read must match the type and position of the same
     * field in writeToParcel, or later fields receive shifted data. Booleans come back from ints
     * (1 means true), and Dates are read as Serializable, so a null Date round-trips as null.
     */
    private Instruction(Parcel in) {
        instructionId = in.readString();
        inspectorId = in.readString();
        inspectorName = in.readString();
        inspectorInitials = in.readString();
        contractorCompanyId = in.readString();
        contractorCompanyName = in.readString();
        region = in.readInt();

        trade = in.readInt();
        tradeId = in.readString();
        tradeName = in.readString();
        tradeType = in.readInt();
        tradeTypeName = in.readString();
        townshipName = in.readString();
        townshipId = in.readString();
        projectName = in.readString();
        projectId = in.readString();
        dateCreated = (Date) in.readSerializable();
        notifyInspector = in.readInt() == 1;
        notifyContractor = in.readInt() == 1;

        reportFilename = in.readString();
        reportUrl = in.readString();
        reportDateGenerated = (Date) in.readSerializable();

        rectifiedReportFilename = in.readString();
        rectifiedReportUrl = in.readString();
        rectifiedReportDateGenerated = (Date) in.readSerializable();

        // Fills the maps and lists created by the field initializers, using InstructionItem's
        // class loader so the items can be unparcelled.
        in.readMap(instructionItems, InstructionItem.class.getClassLoader());
        in.readList(readAccessUsers, String.class.getClassLoader());
        in.readList(writeAccessUsers, String.class.getClassLoader());

        // The counters are restored exactly as written, not recomputed from the items.
        totalItems = in.readInt();
        totalInProgress = in.readInt();
        totalSubmitted = in.readInt();
        totalRectified = in.readInt();
        totalVerified = in.readInt();
        totalClosed = in.readInt();
    }

    /**
     * Android uses this factory to recreate Instruction objects and arrays from a Parcel.
     */
    public static final Creator<Instruction> CREATOR = new Creator<Instruction>() {
        @Override
        public Instruction createFromParcel(Parcel in) {
            return new Instruction(in);
        }

        @Override
        public Instruction[] newArray(int size) {
            return new Instruction[size];
        }
    };

    // ---------------------------------------------------
    // region - getter and setter
    // ---------------------------------------------------
    public String getInstructionId() { return instructionId; }

    public void setInstructionId(String instructionId) { this.instructionId = instructionId; }

    @Exclude
    public String getInstructionIdHead(){
        // Caps the cut at the string length, so "abcdefghijkl" gives "abcdefghij" and "abc" gives
        // "abc". instructionId must be non-null here.
        int offset = Math.min(this.instructionId.length(), 10); // make sure it does not crash if the string is shorter than 10 characters. trim to 10 characters
        return this.instructionId.substring(0, offset);
    }

    public String getInspectorId() { return inspectorId; }

    public void setInspectorId(String inspectorId) { this.inspectorId = inspectorId; }

    public String getInspectorName() { return inspectorName; }

    public void setInspectorName(String inspectorName) { this.inspectorName = inspectorName; }

    public String getInspectorInitials() { return inspectorInitials; }

    public void setInspectorInitials(String inspectorInitials) { this.inspectorInitials = inspectorInitials; }

    public String getContractorCompanyId() { return contractorCompanyId; }

    public void setContractorCompanyId(String contractorCompanyId) { this.contractorCompanyId = contractorCompanyId; }

    public String getContractorCompanyName() { return contractorCompanyName; }

    public void setContractorCompanyName(String contractorCompanyName) { this.contractorCompanyName = contractorCompanyName; }

    /**
     * Values outside 0 to arrayRegion.length-1 are ignored and the previous region stays, so
     * setRegion(3) leaves the region unchanged.
     */
    public void setRegion(int region) {
        if ((region < arrayRegion.length) && (region >= 0)) {
            this.region = region;
        }
    }

    public int getRegion() { return region; }

    @Exclude
    public String getRegionString(){
        // A region read from a Parcel is not range-checked, so an out-of-range value shows as
        // "Error" instead of throwing.
        if ((this.region < arrayRegion.length) && (this.region >= 0)) {
            return arrayRegion[this.region];
        }
        else {
            return "Error";
        }
    }

    public String getTownshipName() {
        // Shows "Unassigned" when no township has been set. getTownshipId still returns the raw
        // value, which may be null.
        if(this.townshipName != null) return townshipName;
        return "Unassigned";
    }

    public void setTownshipName(String townshipName) { this.townshipName = townshipName; }

    public String getTownshipId() { return townshipId; }

    public void setTownshipId(String townshipId) { this.townshipId = townshipId;}

    public String getProjectName() {
        if(this.projectName != null) return projectName;
        return "Unassigned";
    }

    public void setProjectName(String projectName) { this.projectName = projectName; }

    public String getProjectId() { return projectId; }

    public void setProjectId(String projectId) { this.projectId = projectId; }

    public Date getDateCreated() { return dateCreated; }

    public void setDateCreated(Date dateCreated) { this.dateCreated = dateCreated; }

    /**
     * Unlike setRegion, an out-of-range value is not ignored: it resets trade to TRADE_DEPRECATED.
     * Valid values run from 0 to 7.
     */
    public void setTrade(int trade) {
        if ((trade < arrayTrade.length) && (trade >= 0)) {
            this.trade = trade;
        }
        else{
            this.trade = InstructionTrade.TRADE_DEPRECATED;
        }
    }

    public int getTrade() { return trade; }

    public String getTradeId() {
        // A null tradeId, which can come from a Parcel or a setter, is reported as the placeholder
        // id instead.
        if(tradeId != null){
            return tradeId;
        }
        else{
            return InstructionTrade.TRADE_ID_NA_STRING;
        }
    }

    public void setTradeId(String tradeId) { this.tradeId = tradeId; }

    public String getTradeName() {
        if(tradeName != null){
            return tradeName;
        }
        else{
            return InstructionTrade.TRADE_NAME_NA_STRING;
        }
    }

    public void setTradeName(String tradeName) { this.tradeName = tradeName; }

    public void setTradeType(int tradeType) { this.tradeType = tradeType; }

    public int getTradeType() { return tradeType; }

    public String getTradeTypeName() {
        // Same null fallback as getTradeId, so callers such as getTradeTypeNameShort always
        // receive a string.
        if(tradeTypeName != null){
            return tradeTypeName;
        }
        else{
            return InstructionTrade.TRADE_TYPE_NAME_NA_STRING;
        }
    }

    public void setTradeTypeName(String tradeTypeName) { this.tradeTypeName = tradeTypeName; }

    @Exclude
    public String getTradeTypeNameShort(){
        // Takes the first character of getTradeTypeName(), which substitutes the placeholder name
        // when the field is null.
        return getTradeTypeName().substring(0, 1);
    }

    public boolean isNotifyInspector() { return notifyInspector; }

    public void setNotifyInspector(boolean notifyInspector) { this.notifyInspector = notifyInspector; }

    public boolean isNotifyContractor() { return notifyContractor; }

    public void setNotifyContractor(boolean notifyContractor) { this.notifyContractor = notifyContractor; }

    @Exclude
    public String getTradeString(){
        // Maps the legacy trade code to its label, giving "Error" when the code is outside the
        // array.
        if ((this.trade < arrayTrade.length) && (this.trade >= 0)) {
            return arrayTrade[this.trade];
        }
        else {
            return "Error";
        }
    }

    @Exclude
    public String getTradeStringShort(){
        // First letter of the trade label. All six quality trades give "Q", trade 6 gives "S",
        // trade 7 gives "E", and out-of-range codes give "X".
        if ((this.trade < arrayTrade.length) && (this.trade >= 0)) {
            return arrayTrade[this.trade].substring(0, 1);
        }
        else {
            return "X";
        }
    }

    public String getReportFilename() { return reportFilename; }

    public void setReportFilename(String reportFilename) { this.reportFilename = reportFilename; }

    @Exclude
    public String generateReportFileName(){
        // Uses the raw trade and projectName fields. trade must be within 0 to 7 or the array
        // lookup throws, and unlike getProjectName a null project name is not replaced by
        // "Unassigned". For example, trade 6 and project "Block A" give "Site Safety & Health
        // Inspection Report for Block A (" + the date as yyyy-MMM-dd + ").pdf".
        return arrayTradeReportName[this.trade] + " for " + this.projectName + " (" + MyUtil.getInstance().convertDateToString("yyyy-MMM-dd", this.dateCreated) + ")" + ".pdf";
    }

    public String getReportUrl() { return reportUrl; }

    public void setReportUrl(String reportUrl) { this.reportUrl = reportUrl; }

    public Date getReportDateGenerated() { return reportDateGenerated; }

    public void setReportDateGenerated(Date dateGenerated) { this.reportDateGenerated = dateGenerated; }

    public String getRectifiedReportFilename() { return rectifiedReportFilename; }

    public void setRectifiedReportFilename(String filename) { this.rectifiedReportFilename = filename; }

    public String getRectifiedReportUrl() { return rectifiedReportUrl; }

    public void setRectifiedReportUrl(String url) { this.rectifiedReportUrl = url; }

    public Date getRectifiedReportDateGenerated() { return rectifiedReportDateGenerated; }

    public void setRectifiedReportDateGenerated(Date dateGenerated) { this.rectifiedReportDateGenerated = dateGenerated; }

    @Exclude
    public int getImageCount(){
        int count = 0;
        for(InstructionItem item : instructionItems.values()){
            count += item.getImageCount();
        }
        return count;
    }

    public HashMap<String, InstructionItem> getInstructionItems() { return instructionItems; }

    public void setInstructionItems(HashMap<String, InstructionItem> instructionItems) {
        // Clears and refills the existing map, then recounts the totals so they match the new item
        // set.
        this.instructionItems.clear();
        for(String itemId : instructionItems.keySet()){
            this.instructionItems.put(itemId, instructionItems.get(itemId));
        }
        updateStats();
    }

    public InstructionItem getInstructionItem(String itemId) {
        // Returns null for an unknown id instead of throwing.
        if(!instructionItems.containsKey(itemId)) return null;
        return instructionItems.get(itemId);
    }

    /**
     * Inserts only when the key is new and never overwrites an existing item. It returns the map
     * size afterwards, so adding an existing key to a three-item map returns 3, and adding a new
     * key returns 4.
     */
    public int addInstructionItem(String key, InstructionItem instructionItem) {
        if(!instructionItems.containsKey(key)){
            instructionItems.put(key, instructionItem);
        }
        updateStats();

        return instructionItems.size();
    }

    /**
     * Replaces only an existing item and ignores unknown keys. Use addInstructionItem to insert a
     * new one.
     */
    public void setInstructionItem(String key, InstructionItem instructionItem){
        if(instructionItems.containsKey(key)){
            instructionItems.put(key, instructionItem);
        }
        updateStats();
    }

    /**
     * Unknown keys are ignored, and the totals are recounted either way.
     */
    public void deleteInstructionItem(String key){
        if(instructionItems.containsKey(key)){
            instructionItems.remove(key);
        }
        updateStats();
    }

    /**
     * Passes the image straight to the item. There is no updateStats call here because an image
     * change leaves status counts unaffected, and unknown item keys are ignored.
     */
    public void setInstructionItemImage(String key, String imageKey, InstructionItemImage instructionItemImage){
        if (instructionItems.containsKey(key)) {
            instructionItems.get(key).setImage(imageKey, instructionItemImage);
        }
    }

    @Exclude
    public void moveInstructionItem(String instructionItemKey1, String instructionItemKey2, int direction){
        // Swaps the order indexes of the two items, so if key1 has index 2 and key2 has index 5,
        // they end up with 5 and 2. Both keys must exist, or get() returns null and the call
        // throws.
        long tmpIdx = instructionItems.get(instructionItemKey2).getOrderIdx();
        instructionItems.get(instructionItemKey2).setOrderIdx(instructionItems.get(instructionItemKey1).getOrderIdx());
        instructionItems.get(instructionItemKey1).setOrderIdx(tmpIdx);
    }

    @Exclude
    public void submitAll(){
        // One timestamp is shared by every item changed in this pass, so they all record the same
        // submission or closing time.
        Date dateSubmitted = new Date();
        for(String key : instructionItems.keySet()){
            // Only open items change. Items already submitted or further along keep their status
            // and dates.
            if(instructionItems.get(key).getStatus() == InstructionItem.STATUS_OPEN){
                // items of type 1 are closed immediately
                if(instructionItems.get(key).getType() == InstructionItem.TYPE_COMPLY){
                    instructionItems.get(key).setStatus(InstructionItem.STATUS_CLOSE);
                    instructionItems.get(key).setDateClosed(dateSubmitted);
                }
                else {      // all other types are set to Submitted
                    instructionItems.get(key).setStatus(InstructionItem.STATUS_SUBMITTED);
                    instructionItems.get(key).setDateSubmitted(dateSubmitted);
                }
            }
        }
        updateStats();
    }

    @Exclude
    public boolean isSubmitted(){
        for(InstructionItem i : instructionItems.values()){
            if(i.getStatus() != InstructionItem.STATUS_OPEN){
                return true;
            }
        }
        return false;
    }

    @Exclude
    public boolean hasUnsubmittedItem(){
        for(InstructionItem item : instructionItems.values()){
            if(item.getStatus() == InstructionItem.STATUS_OPEN) return true;
        }
        return false;
    }

    @Exclude
    public boolean hasInspectedItem(){
        for(InstructionItem item : instructionItems.values()){
            if(item.getStatus() == InstructionItem.STATUS_SUBMITTED) return true;
        }
        return false;
    }

    @Exclude
    public boolean hasRectifiedItem() {
        for(InstructionItem item : instructionItems.values()){
            if(item.getStatus() == InstructionItem.STATUS_RECTIFIED) return true;
        }
        return false;
    }

    @Exclude
    public boolean hasVerifiedItem() {
        for(InstructionItem item : instructionItems.values()){
            if(item.getStatus() == InstructionItem.STATUS_VERIFIED) return true;
        }
        return false;
    }

    @Exclude
    public void setInstructionItemStatus(String instructionItemKey, int status, String userId, String userName){
        instructionItems.get(instructionItemKey).setStatus(status);
        // Reopening clears every later-stage field and restarts dateCreated at the current time.
        if(status == InstructionItem.STATUS_OPEN){
            instructionItems.get(instructionItemKey).setRectifiedUserId(null);
            instructionItems.get(instructionItemKey).setRectifiedUserName(null);
            instructionItems.get(instructionItemKey).setVerifiedUserId(null);
            instructionItems.get(instructionItemKey).setVerifiedUserName(null);
            instructionItems.get(instructionItemKey).setDateCreated(new Date());
            instructionItems.get(instructionItemKey).setDateSubmitted(null);
            instructionItems.get(instructionItemKey).setDateRectified(null);
            instructionItems.get(instructionItemKey).setDateVerified(null);
            instructionItems.get(instructionItemKey).setDateClosed(null);
        }
        else if(status == InstructionItem.STATUS_SUBMITTED){
            // If Rejected, need to set approvalUserList
            instructionItems.get(instructionItemKey).removeApprovalUserForRejectedImages(userId, userName);
            instructionItems.get(instructionItemKey).setVerifiedUserId(null);
            instructionItems.get(instructionItemKey).setVerifiedUserName(null);
            instructionItems.get(instructionItemKey).setRectifiedUserId(null);
            instructionItems.get(instructionItemKey).setRectifiedUserName(null);
            instructionItems.get(instructionItemKey).setDateSubmitted(new Date());
            instructionItems.get(instructionItemKey).setDateRectified(null);
            instructionItems.get(instructionItemKey).setDateVerified(null);
            instructionItems.get(instructionItemKey).setDateClosed(null);
        }
        else if(status == InstructionItem.STATUS_RECTIFIED){
            instructionItems.get(instructionItemKey).setRectifiedUserId(userId);
            instructionItems.get(instructionItemKey).setRectifiedUserName(userName);
            instructionItems.get(instructionItemKey).setVerifiedUserId(null);
            instructionItems.get(instructionItemKey).setVerifiedUserName(null);
            instructionItems.get(instructionItemKey).setDateRectified(new Date());
            instructionItems.get(instructionItemKey).setDateVerified(null);
            instructionItems.get(instructionItemKey).setDateClosed(null);
        }
        else if(status == InstructionItem.STATUS_VERIFIED){
            // If Approved, need to set approvalUserList
            instructionItems.get(instructionItemKey).approveAllImages(userId, userName);
            instructionItems.get(instructionItemKey).setVerifiedUserId(userId);
            instructionItems.get(instructionItemKey).setVerifiedUserName(userName);
            instructionItems.get(instructionItemKey).setDateVerified(new Date());
            instructionItems.get(instructionItemKey).setDateClosed(null);
        }
        else if(status == InstructionItem.STATUS_CLOSE){
            instructionItems.get(instructionItemKey).setDateClosed(new Date());
        }
        updateStats();
    }

    @Exclude
    public boolean allItemClosed(){
        for(InstructionItem i : instructionItems.values()){
            if(i.getStatus() != InstructionItem.STATUS_CLOSE) return false;
        }
        return true;
    }

    @Exclude
    public boolean allItemOpen(){
        // The empty case is checked explicitly, although the loop would also return true.
        if(instructionItems.size() == 0) return true;

        for(InstructionItem i : instructionItems.values()){
            if(i.getStatus() != InstructionItem.STATUS_OPEN) return false;
        }
        return true;
    }

    @Exclude
    public boolean allItemVerified(){
        // An empty instruction counts as fully verified.
        if(instructionItems.size() == 0) return true;
        for(InstructionItem i : instructionItems.values()){
            if(i.getStatus() != InstructionItem.STATUS_VERIFIED) return false;
        }
        return true;
    }

    @Exclude
    public boolean allItemHasImage(){
        for(InstructionItem i : instructionItems.values()){
            if(i.getImageCount() == 0) return false;
        }
        return true;
    }

    @Exclude
    public ArrayList<String> getImageList() {
        ArrayList<String> imageList = new ArrayList<>();
        for(InstructionItem i : instructionItems.values()){
            ArrayList<String> tmpList = i.getImageList();
            if(tmpList.size() > 0){
                imageList.addAll(tmpList);
            }
        }
        return imageList;
    }

    public List<String> getReadAccessUsers() { return readAccessUsers; }

    /**
     * Copies into the existing list instead of keeping the caller's list, so later changes the
     * caller makes to that list are not seen here.
     */
    public void setReadAccessUsers(List<String> users){
        readAccessUsers.clear();
        readAccessUsers.addAll(users);
    }

    public List<String> getWriteAccessUsers() { return writeAccessUsers; }

    /**
     * Same copy-in behaviour as setReadAccessUsers.
     */
    public void setWriteAccessUsers(List<String> users){
        writeAccessUsers.clear();
        writeAccessUsers.addAll(users);
    }

    public int getTotalItems() { return totalItems; }

    public int getTotalInProgress() { return totalInProgress; }

    public int getTotalSubmitted() { return totalSubmitted; }

    public int getTotalRectified() { return totalRectified; }

    public int getTotalVerified() { return totalVerified; }

    public int getTotalClosed() { return totalClosed; }

    @Exclude
    public void updateStats(){
        totalItems = instructionItems.size();
        totalInProgress = 0;
        totalSubmitted = 0;
        totalRectified = 0;
        totalVerified = 0;
        totalClosed = 0;

        for(InstructionItem i : instructionItems.values()){
            // The open check is a separate if, and the submitted, rectified, verified and closed
            // checks form one else-if chain. Items with any other status are counted only in
            // totalItems.
            if(i.getStatus() == InstructionItem.STATUS_OPEN){
                totalInProgress++;
            }
            if(i.getStatus() == InstructionItem.STATUS_SUBMITTED){
                totalSubmitted++;
            }
            else if(i.getStatus() == InstructionItem.STATUS_RECTIFIED){
                totalRectified++;
            }
            else if(i.getStatus() == InstructionItem.STATUS_VERIFIED){
                totalVerified++;
            }
            else if(i.getStatus() == InstructionItem.STATUS_CLOSE){
                totalClosed++;
            }
        }
    }

    // ---------------------------------------------------
    // endregion
    // ---------------------------------------------------

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(instructionId);
        parcel.writeString(inspectorId);
        parcel.writeString(inspectorName);
        parcel.writeString(inspectorInitials);
        parcel.writeString(contractorCompanyId);
        parcel.writeString(contractorCompanyName);
        parcel.writeInt(region);

        parcel.writeInt(trade);
        parcel.writeString(tradeId);
        parcel.writeString(tradeName);
        parcel.writeInt(tradeType);
        parcel.writeString(tradeTypeName);
        parcel.writeString(townshipName);
        parcel.writeString(townshipId);
        parcel.writeString(projectName);
        parcel.writeString(projectId);
        parcel.writeSerializable(dateCreated);
        // Booleans are written as ints 1 or 0 and turned back into booleans on read.
        parcel.writeInt(notifyInspector ? 1 : 0);
        parcel.writeInt(notifyContractor ? 1 : 0);

        parcel.writeString(reportFilename);
        parcel.writeString(reportUrl);
        parcel.writeSerializable(reportDateGenerated);

        parcel.writeString(rectifiedReportFilename);
        parcel.writeString(rectifiedReportUrl);
        parcel.writeSerializable(rectifiedReportDateGenerated);

        // The item map and access lists are written before the counters, matching the read
        // sequence.
        parcel.writeMap(instructionItems);
        parcel.writeList(readAccessUsers);
        parcel.writeList(writeAccessUsers);

        parcel.writeInt(totalItems);
        parcel.writeInt(totalInProgress);
        parcel.writeInt(totalSubmitted);
        parcel.writeInt(totalRectified);
        parcel.writeInt(totalVerified);
        parcel.writeInt(totalClosed);
    }
}
