/*
 * Serves the report screens of a Struts application. Each action call finds or creates a
 * ReportSession tied to the caller's HTTP session, checks the JSON condition string and paging
 * values, and prepares the data. It then lays the report's components out on a grid for the view,
 * or switches to a paged single-table view when the report has one table. File export is
 * asynchronous: exportReport registers a random request id in the static reportExportStatus map
 * and hands an ExportReport job to the shared static thread pool. The client polls
 * ajaxReportExportStatus with that id, and downloadFile then reads the file from the temp
 * directory using the fileTime and name that exportReport returned. exportAndSendEmail exports
 * each format synchronously, zips the files and hands the archive to the mail service, while
 * Struts fills the fields through the setters before each action method runs.
 */
package com.security.ireport.action;

import com.hs.atic.util.AnonymousContentUtil;
import com.hs.atic.util.AticUtil;
import com.hs.atic.util.FileUtils;
import com.hs.lego.cbb.user.sdk.model.User;
import com.hs.lego.core.base.constant.Module;
import com.hs.lego.core.sdk.base.ServiceContext;
import com.hs.lego.core.sdk.exception.LegoCheckedException;
import com.hs.lego.core.sdk.log.Log;
import com.hs.lego.core.sdk.log.LogFactory;
import com.hs.lego.core.sdk.util.AESUtil;
import com.hs.lego.core.system.syslog.sdk.service.ISysOptLog;
import com.hs.lego.core.system.syslog.sdk.service.SysoplogLevel;
import com.hs.lego.core.system.syslog.service.SysOptLogImpl;
import com.hs.lego.ui.plat.common.exception.LegoSecurityException;
import com.hs.lego.ui.plat.common.util.OperateLockEnum;
import com.hs.lego.ui.plat.common.util.OperateLocker;
import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.ActionSupport;
import com.security.ireport.engine.PluginManager;
import com.security.ireport.engine.ProviderException;
import com.security.ireport.engine.ReportSession;
import com.security.ireport.engine.ReportSessionManager;
import com.security.ireport.engine.dataset.OrderInfo;
import com.security.ireport.engine.definition.ComponentElement;
import com.security.ireport.engine.definition.IRChart;
import com.security.ireport.engine.definition.IRTable;
import com.security.ireport.engine.definition.IRTextField;
import com.security.ireport.engine.definition.IReport;
import com.security.ireport.engine.exception.ParaException;
import com.security.ireport.engine.output.ExportReport;
import com.security.ireport.model.vo.BackTask;
import com.security.ireport.model.vo.ImageObj;
import com.security.ireport.model.vo.JsonValueItem;
import com.security.ireport.model.vo.JsonValueObj;
import com.security.ireport.model.vo.SysOptLog;
import com.security.ireport.model.vo.TableObj;
import com.security.ireport.util.CRCCheckUtil;
import com.security.ireport.util.IReportConfCheckUtil;
import com.security.ireport.util.IReportConfigUtil;
import com.security.ireport.util.IReportLogManager;
import com.security.ireport.util.IReportMgrUtil;
import com.security.ireport.util.IReportUtil;
import com.security.ireport.util.JSONUtil;
import com.security.ireport.util.LocaleUtil;
import com.security.ireport.util.ProductFaceUtil;
import com.security.ireport.validator.ReportValidatorFactory;
import com.security.logserver.module.condition.common.BaseAction;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts2.ServletActionContext;

/**
 * 查询报表
 */
@SuppressWarnings("unchecked")
public class QueryReport extends BaseAction {
    
    /**
     * Upper bound of the export pool; together with the queue of 10 on the executor, at most 5
     * running and 10 waiting exports exist before a submission is rejected.
     */
    public static final int MAXIMUM_POOL_SIZE = 5;
    
    /**
     * Core size of the export pool: one thread takes submitted exports before they start to queue.
     */
    public static final int ALL_DEVICE_CORE_POOL_SIZE = 1;
    
    /**
     * Idle time, in minutes, before a pool thread ends; exportReport enables
     * allowCoreThreadTimeOut, so after 10 idle minutes even the core thread ends.
     */
    public static final int KEEP_ALIVE_TIME = 10;
    
    /**
     * Separator for the reply of importTurnBackTaskPage, for splitting exportTypes, and for
     * joining values in getConditionsById.
     */
    public static final String COMMA = ",";
    
    public static final String USERS = "users";
    
    public static final String DEPARTMENT = "department";
    
    public static final String OPERA_OBJECT = "operaObject";
    
    public static final String OEPRA_USER_ALL = "0";
    
    public static final String OEPRA_USER = "1";
    
    public static final String OEPRA_IP = "2";
    
    public static final String OEPRA_DEPARTMENT = "3";
    
    //rule op for network
    public static final String NETWORK = "network";
    
    public static final String NE_ALL = "0";
    
    public static final String SELECT_NE_GROUP = "1";
    
    public static final String SELECT_NE = "2";
    
    //for rule
    public static final String STATISTICCONTENT = "statistictcontent";
    
    public static final String URLTYPESWITCHOPTION = "urlTypeSwitchOption";
    
    public static final String SELECT_URLTYPES = "1";
    
    public static final String SELECT_URLSUBTYPES = "2";
    
    public static final String URLTYPES = "urlTypes";
    
    public static final String URLSUBTYPES = "urlSubTypes";
    
    public static final String NE_GROUP = "group";
    
    public static final String DEVICE_ID = "DEVICE_ID";
    
    public static final String SWITCH_OPTION = "switchOption";
    
    public static final String SWITCH_APP_TYPE = "1";
    
    public static final String SWITCH_APP_SUBTYPE = "2";
    
    public static final String SWITCH_APP = "3";
    
    public static final String APP = "app";
    
    public static final String APP_TYPE = "appType";
    
    public static final String APP_SUBTYPE = "appSubType";
    
    public static final String STARTIP = "ipMark1";
    
    public static final String ENDIP = "ipMark2";
    
    private static final transient Log LOGGER = LogFactory.getInstance(Module.ATIC_CBB_REPORT);
    
    public static final String EMAIL_REGEX = "^\\w+([-\\.]\\w+)*@\\w+([-\\.]\\w+)*\\.\\w+([-\\.]\\w+)*$";
    
    /**
     * Length cap per address, checked before EMAIL_REGEX in validateMainAddressees and
     * validateccAddressee.
     */
    public static final int EMAIL_MAX_LENGTH = 64;
    
    /**
     * Standard ThreadPoolExecutor order applies: a task starts a thread while fewer than 1 run,
     * then goes into the queue of 10, and only a full queue adds threads up to 5. With one busy
     * thread, exports 2 to 11 wait, exports 12 to 15 start extra threads, and a 16th arriving
     * while all are still busy goes to SpecialReportDiscardPolicy. Static, so every action
     * instance shares the pool.
     */
    private static ThreadPoolExecutor executor = new ThreadPoolExecutor(ALL_DEVICE_CORE_POOL_SIZE, MAXIMUM_POOL_SIZE,
        KEEP_ALIVE_TIME, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>(10), Executors.defaultThreadFactory(),
        new SpecialReportDiscardPolicy());
    
    /**
     * Export status keyed by the request id that exportReport creates. It is "" when submitted,
     * then "finished", "exportError", "serverBusy" or a localized error text. It is a concurrent
     * map because pool threads, the rejection policy and polling requests read and write it at the
     * same time.
     */
    private static Map<String, String> reportExportStatus = new ConcurrentHashMap<String, String>();
    
    private static final long serialVersionUID = 3956659634267591563L;
    
    /**
     * 报表ID
     */
    private String reportId;
    
    /**
     * Page of rows for the single-table view; queryTable replaces it.
     */
    private TableObj tableObj = new TableObj();
    
    /**
     * 会话ID
     */
    private Long sessionId;
    
    /**
     * 会话ID拼接字符串，用于多报表展示
     */
    private String sessionIds;
    
    /**
     * 报表渲染
     */
    private List<ComponentElement> elementList = new ArrayList<ComponentElement>();
    
    /**
     * 报表布局列数
     */
    private int columnNumber = 1;
    
    
    /**
     * 导出格式
     */
    private List<String> exportList = new ArrayList<String>();
    
    /**
     * JSON condition text. validateCrc accepts it only as a bracketed array of at most 30720
     * characters whose CRC32 matches checkCode. The drill actions overwrite it with JSON rebuilt
     * from the request parameters.
     */
    private String conditionStr;
    
    /**
     * Decimal text of the CRC32 of conditionStr, compared in validateCheckCode.
     */
    private String checkCode;
    
    /**
     * 导出数据大小确认提示语
     */
    private String exportCountAlert;
    
    /**
     * 导出记录条数限制
     */
    private int maxExportCount;
    
    private String templateName;
    
    /**
     * When non-null, handleFirstQuery splits the session's task by the condition map before
     * preparing it.
     */
    private String templateId = null;
    
    private boolean saveCond = false;
    
    /**
     * Source of the random directory name that exportAndSendEmail builds for each mail, through
     * nextDouble.
     */
    private SecureRandom random = new SecureRandom();
    
    /**
     * Mail subject; validateEmailThem limits its characters, and sendMailPage offers a default
     * built by getChangeFileName.
     */
    private String theme;
    
    /**
     * Semicolon-separated recipient addresses, checked one by one in validateMainAddressees.
     */
    private String mainAddressees;
    
    /**
     * Optional semicolon-separated copy addresses; a blank value skips validation and is left out
     * of the recipient array.
     */
    private String ccAddressee;
    
    /**
     * Mail body, passed as is to notifySendEmail.
     */
    private String content;
    
    /**
     * Comma-separated formats for exportAndSendEmail; for example "pdf,excel" yields one .pdf and
     * one .xls file in the zip.
     */
    private String exportTypes;
    
    /**
     * Export format: exportReport passes it to the worker as formType and returns it to the
     * client, and sendMailPage copies it into the request.
     */
    private String type;
    
    /**
     * Rows per page, kept as text. When reportId is null, the validators require ASCII digits
     * after NFKC normalization; queryTable parses it and uses 0 when it is null.
     */
    private String pageSize;
    
    // 当前页
    private String pageNum;
    
    /**
     * Only the exact string "true" starts the first-query condition handling.
     */
    private String firstQuery;
    
    /**
     * 标识是否打开归档任务的报表
     */
    private String checkBackTaskReport;
    
    /**
     * Title shown on a drill view; dataDrillReport checks its characters before doing anything
     * else.
     */
    private String dataDrillTitle;
    
    /**
     * 会话id
     */
    private String reportSessionId;
    
    /**
     * Column the single table is sorted by; null, empty or the literal text "null" means no sort.
     */
    private String orderField;
    
    /**
     * Sort direction, passed unchanged into OrderInfo together with orderField.
     */
    private String orderType;
    
    /**
     * 下载文件名
     */
    private String downloadFileName;
    
    /**
     * yyyyMMdd_HH_mm_ss
     */
    private String fileTime;
    
    /**
     * 下载文件输入流
     */
    private InputStream inputStream;
    
    /**
     * 导出文件类型
     */
    private String formType;
    
    /**
     * 导出文件返回页面标记
     */
    private String requestSessionId;
    
    /**
     * <p>
     * 钻取报表
     * </p>
     * 
     * @return
     */
    public String dataDrillWithNoSession() {
        // Opens a drill view without a parent report session. It copies every request parameter
        // into a name-to-values map, converts that map with JSONUtil.createParaMap, and asks
        // ReportSessionManager for a fresh drill session under the caller's HTTP session and
        // locale; commDirillReport does the rest. Any exception, including a failure to get the
        // writer, is logged and mapped to ERROR.
        ActionContext ctx = ActionContext.getContext();
        HttpServletRequest request = (HttpServletRequest)ctx.get("com.opensymphony.xwork2.dispatcher.HttpServletRequest");
        HttpServletResponse response = (HttpServletResponse)ctx.get("com.opensymphony.xwork2.dispatcher.HttpServletResponse");
        try {
            response.setContentType("text/html; charset=UTF-8");
            PrintWriter pw = response.getWriter();
            // Copied through getParameterNames and getParameterValues, so each name keeps all its
            // values; for example ?ip=1&ip=2 gives "ip" -> ["1", "2"].
            Map<String, String[]> paramMap = new HashMap<String, String[]>();
            Enumeration<String> stringParams = request.getParameterNames();
            String valueStr = null;
            while (stringParams.hasMoreElements()) {
                valueStr = stringParams.nextElement();
                paramMap.put(valueStr, request.getParameterValues(valueStr));
            }
            Map<String, JsonValueObj> newParaMap = JSONUtil.createParaMap(paramMap);
            ReportSession newReportSession = ReportSessionManager.getInstance().createNewSessionForDataDrill(reportId,
                request.getSession().getId(), newParaMap, LocaleUtil.getCurrentUserLocale());
            return commDirillReport(newReportSession, pw, request);
        }
        catch (Exception e) {
            LOGGER.error("dataDrill with no Session failed!" + e.getMessage());
            return ERROR;
        }
    }
    
    /**
     * <p>
     * 钻取报表
     * </p>
     * 
     * @return
     */
    public String dataDrillReport() {
        ActionContext ctx = ActionContext.getContext();
        HttpServletRequest request = (HttpServletRequest)ctx.get("com.opensymphony.xwork2.dispatcher.HttpServletRequest");
        HttpServletResponse response = (HttpServletResponse)ctx.get("com.opensymphony.xwork2.dispatcher.HttpServletResponse");
        // Checked before the try block, so a title holding <, >, " or & raises
        // LegoSecurityException out of the action instead of becoming ERROR. An empty or null
        // title skips the check.
        if (StringUtils.isNotEmpty(dataDrillTitle)) {
            if (dataDrillTitle.contains("<") || dataDrillTitle.contains(">") || dataDrillTitle.contains("\"")
                || dataDrillTitle.contains("&")) {
                throw new LegoSecurityException(206L);
            }
        }
        
        try {
            response.setContentType("text/html; charset=UTF-8");
            PrintWriter pw = response.getWriter();
            // Long.valueOf throws NumberFormatException for a null or non-numeric reportSessionId,
            // and the generic catch below turns that into ERROR.
            sessionId = Long.valueOf(reportSessionId);
            Map<String, JsonValueObj> newParaMap = JSONUtil.createParaMap(request.getParameterMap());
            // Unlike dataDrillWithNoSession, the drill session here derives from the parent
            // session sessionId, and the parameter map comes straight from getParameterMap.
            ReportSession newReportSession = ReportSessionManager.getInstance().createSessionForDataDrill(reportId,
                sessionId, request.getSession().getId(), newParaMap);
            return commDirillReport(newReportSession, pw, request);
        }
        catch (IOException e) {
            LOGGER.error("dataDrill failed!" + e.getMessage());
            return ERROR;
        }
        catch (Exception e) {
            LOGGER.error("dataDrill failed!" + e.getMessage());
            return ERROR;
        }
    }
    
    /**
     * Shared tail of both drill actions, and the order of steps matters. sessionId must name the
     * new drill session before checkCyclomatic, because validateQueryReport looks the session up
     * by sessionId. conditionStr must hold the drill parameters so the per-report validator checks
     * them. Returns a validation result name, "reportViewSp" for a one-table report, or SUCCESS.
     */
    private String commDirillReport(ReportSession newReportSession, PrintWriter pw, HttpServletRequest request)
        throws ProviderException {
        // The context path is set before the null check, so it is updated even when no session was
        // created.
        IReportConfigUtil.getInstance().setContextPath(request.getContextPath());
        if (null == newReportSession) {
            LOGGER.error("create reportSession failure");
            return ERROR;
        }
        sessionId = newReportSession.getSessionId();
        Map<String, String[]> paramMap = new HashMap<String, String[]>();
        Enumeration<String> stringParams = request.getParameterNames();
        String valueStr = null;
        while (stringParams.hasMoreElements()) {
            valueStr = stringParams.nextElement();
            paramMap.put(valueStr, request.getParameterValues(valueStr));
        }
        // The request parameters are read again, in the same way as in dataDrillWithNoSession, and
        // stored as JSON in conditionStr for validation and for the view.
        conditionStr = JSONUtil.mapToJson(JSONUtil.createParaMap(paramMap));
        
        String checkCycl = checkCyclomatic();
        if (!checkCycl.equals("checkOk")) {
            return checkCycl;
        }
        
        // Fills elementList and columnNumber for the grid; it runs before the table check, so both
        // results carry the layout.
        provideReportData(newReportSession, pw);
        request.setAttribute("dataDrillTitle", dataDrillTitle);
        // A non-empty exportList bound from the request is kept; otherwise the report's own
        // formats and refresh setting are used.
        if (exportList.isEmpty()) {
            IReport report = newReportSession.getIReport();
            exportList.addAll(report.getExportList());
            request.setAttribute("refresh", report.getRefresh());
        }
        // Exactly one table for the current switch option sends the caller to the paged table
        // view, using pageNum and pageSize. Zero or several tables use the grid view.
        if (1 == newReportSession.getIReport().getIRTableList(newReportSession.getSwitchOption()).size()) {
            queryTable(newReportSession, request);
            return "reportViewSp";
        }
        return SUCCESS;
    }
    
    /**
     * <p>
     * 导入归档任务的报表信息
     * </p>
     * 
     * @throws ParaException
     */
    public void importTurnBackTaskPage()
        throws ParaException {
        // Opens an archived task. It validates reportId and conditionStr, creates a report
        // session, and splits its task by the parsed condition. It writes "sessionId,showType" to
        // the response body, or ERROR when the session is missing or splitTask returns false.
        validateImportTurnBackTaskPage();
        
        Map<String, JsonValueObj> reportCond = null;
        boolean createReportSessionSuccess = true;
        
        ActionContext ctx = ActionContext.getContext();
        HttpServletRequest request = (HttpServletRequest)ctx.get("com.opensymphony.xwork2.dispatcher.HttpServletRequest");
        Locale locale = LocaleUtil.getCurrentUserLocale();
        // A new session is created on every call, before conditionStr is parsed.
        ReportSession reportSession = ReportSessionManager.getInstance().createReportSession(reportId,
            request.getSession().getId(), locale);
        if (null == reportSession) {
            createReportSessionSuccess = false;
            LOGGER.error("create reportSession failure");
        }
        else {
            sessionId = reportSession.getSessionId();
        }
        PrintWriter writer = null;
        HttpServletResponse response = ServletActionContext.getResponse();
        try {
            reportCond = JSONUtil.transformKeyValueObjMap(conditionStr);
            writer = response.getWriter();
            
            if (null != reportSession) {
                boolean result = reportSession.splitTask(reportCond);
                if (createReportSessionSuccess && result) {
                    // For example, session 42 gives "42," followed by the value of
                    // getShowQueryReportType.
                    writer.write(sessionId.toString() + COMMA + getShowQueryReportType());
                }
                else {
                    writer.write(ERROR);
                }
            }
            else {
                writer.write(ERROR);
            }
            writer.flush();
        }
        catch (ParaException e) {
            // A ParaException from parsing conditionStr is logged with the condition text and
            // handed to secoOptWithAttack; nothing is written to the response.
            LOGGER.error("conditionStr value is invalid , and redirect to attack process. conditionStr: " + conditionStr
                + ". " + e.getMessage());
            secoOptWithAttack();
            return;
        }
        catch (Exception e) {
            LOGGER.error(e.getMessage());
            return;
        }
        finally {
            // Closes the response writer on every path once it was obtained.
            if (writer != null) {
                writer.close();
            }
        }
    }
    
    /**
     * <p>
     * 添加归档任务
     * </p>
     */
    public synchronized void changeToBackTask() {
        // Turns the current report session into an archived background task. It builds a BackTask
        // from the session's report and conditionStr, stores it through ProductFaceUtil, keeps the
        // new id on the session and writes an operation log. synchronized locks this action
        // object.
        String operationObj = "";
        try {
            ActionContext ctx = ActionContext.getContext();
            HttpServletRequest request = (HttpServletRequest)ctx.get("com.opensymphony.xwork2.dispatcher.HttpServletRequest");
            // When this lookup returns null, the next line throws NullPointerException, which the
            // RuntimeException handler logs as a failed task.
            ReportSession reportSession = ReportSessionManager.getInstance().getSessionBySessionId(sessionId,
                request.getSession().getId());
            IReport mReport = PluginManager.getInstance().getReportPlugin(reportSession.getIReport().getId());
            String reportName = "";
            
            // A report that PluginManager cannot find leaves the task name empty.
            if (null != mReport) {
                reportName = mReport.getName();
            }
            BackTask backTask = new BackTask();
            backTask.setCreateDate(new Date().getTime());
            backTask.setSessionId(sessionId);
            backTask.setReportId(reportSession.getIReport().getId());
            backTask.setReportName(reportName);
            backTask.setReportCondition(conditionStr);
            // A session that is already prepared is stored as state 1 with an end time of now;
            // otherwise the state is 0 and no end time is set.
            if (reportSession.isPrepare()) {
                backTask.setState(1);
                backTask.setEndDate(new Date().getTime());
                
            }
            else {
                backTask.setState(0);
            }
            Date startDate = new Date(backTask.getCreateDate());
            SimpleDateFormat smpDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String startDateStr = smpDateFormat.format(startDate);
            // Built before addBackTask, so the failure log in the catch block carries the name and
            // time even when storing fails.
            operationObj = "reportName:" + backTask.getReportName() + " createTime:" + startDateStr;
            long backTaskId = ProductFaceUtil.getInstance().addBackTask(backTask, sessionId);
            // queryReport reads this id: a positive value makes it mark the task prepared and
            // return null instead of drawing.
            reportSession.setBackTaskId(backTaskId);
            String productName = IReportConfigUtil.getInstance().getConfig("report.productName");
            // The operation log is skipped when report.productName equals one fixed name, ignoring
            // case.
            if (!productName.equalsIgnoreCase("SIG V2")) {
                IReportLogManager.getInstance().printSysLog(
                    new SysOptLog(LocaleUtil.getProperty("backTask.manager"), LocaleUtil
                        .getProperty("backTask.log.add"), operationObj + " ", LocaleUtil
                        .getProperty("backTask.log.add")
                        + " "
                        + LocaleUtil.getProperty("backTask.log.success") + " " + operationObj));
            }
            
        }
        catch (RuntimeException e) {
            LOGGER.error("failed to BackTask! " + e.getMessage());
            String productName = IReportConfigUtil.getInstance().getConfig("report.productName");
            if (!productName.equalsIgnoreCase("SIG V2")) {
                // The failure log passes 1 as the result argument and appends the exception
                // message.
                IReportLogManager.getInstance().printSysLog(
                    new SysOptLog(LocaleUtil.getProperty("backTask.manager"), LocaleUtil
                        .getProperty("backTask.log.add"), operationObj + "", 1, LocaleUtil
                        .getProperty("backTask.log.add")
                        + " "
                        + LocaleUtil.getProperty("backTask.log.failed") + e.getMessage()));
            }
        }
    }
    
    /**
     * Main query entry. It validates the input, resolves the session, applies the condition on a
     * first query, then either hands off to the background task or draws the report. Returns a
     * validation result name, ERROR, null, "reportViewSp" or SUCCESS.
     */
    public String queryReport()
        throws ProviderException {
        LOGGER.info("start queryReport");
        String checkCycl = checkCyclomatic();
        if (!checkCycl.equals("checkOk")) {
            LOGGER.error("checkCycl=" + checkCycl);
            return checkCycl;
        }
        
        HttpServletRequest request = fetchRequest();
        
        HttpServletResponse response = getResponse();
        response.setContentType("text/html; charset=UTF-8");
        try {
            IReportConfigUtil.getInstance().setContextPath(request.getContextPath());
            ReportSession reportSession = null;
            String result = SUCCESS;
            
            boolean isFirstQuery = false;
            if ("true".equals(firstQuery)) {
                isFirstQuery = true;
            }
            
            LOGGER.info("get reportSession");
            // getReportSession picks one of three lookup modes; a null result ends the request
            // with ERROR.
            reportSession = getReportSession(request.getSession().getId(), sessionId, checkBackTaskReport);
            if (null == reportSession) {
                LOGGER.error("create reportSession failure");
                return ERROR;
            }
            LOGGER.info("get reportSession sucess");
            // The raw condition text is kept on the session whether or not it is applied below.
            reportSession.setJsonValueStr(conditionStr);
            
            // The first opening of an archived task's report clears the session's back task id, so
            // the report is drawn here instead of being handed back to the background task.
            boolean checkReport = "true".equals(checkBackTaskReport) && "true".equals(firstQuery);
            if (checkReport) {
                reportSession.setBackTaskId(0L);
            }
            sessionId = reportSession.getSessionId();
            
            LOGGER.info("queryReport() get reportSession success");
            // The return value is unused; the method works through the session.
            handleFirstQuery(isFirstQuery, reportSession, request, checkBackTaskReport);
            LOGGER.info("after handleFirstQuery");
            // A positive id means the work belongs to a background task: the task is flagged
            // prepared and null is returned, which in Struts renders no result.
            if (reportSession.getBackTaskId() > 0) {
                ProductFaceUtil.getInstance().setBaskTaskIsPrepare(reportSession.getBackTaskId());
                LOGGER.error("reportSession.getBackTaskId() > 0 return null");
                return null;
            }
            result = drowReport(reportSession, response, request);
            LOGGER.info("return result=" + result);
            return result;
        }
        catch (ParaException e) {
            // The condition text is logged and the request goes to secoOptWithAttack before ERROR
            // is returned.
            LOGGER.error("conditionStr value is invalid , and redirect to attack process. conditionStr: " + conditionStr
                + ". " + e.getMessage());
            secoOptWithAttack();
            return ERROR;
        }
        catch (Exception e) {
            LOGGER.error("failed to queryReport. " + e.getMessage());
            // Business exceptions are rethrown through throwProductException with level "INFO";
            // all others end as ERROR.
            if (ProductFaceUtil.getInstance().isBusinessException(e)) {
                ProductFaceUtil.getInstance().throwProductException(e.getMessage(), "INFO", e);
            }
            return ERROR;
        }
    }
    
    /**
     * Returns "checkOk" or "validateError", and validateQueryReport runs first. Without reportId,
     * pageSize and pageNum must both be present and all digits after NFKC normalization; for
     * example, a full-width "２０" becomes "20" and passes. With reportId, the condition goes to the
     * validator that ReportValidatorFactory holds for that report.
     */
    private String checkCyclomatic() {
        boolean isValidateQueryReport = validateQueryReport();
        if (!isValidateQueryReport) {
            LOGGER.error("old validate query report param error");
            return "validateError";
        }
        if (null == reportId) {
            boolean checkPage = null == pageSize || null == pageNum;
            if (checkPage) {
                return "validateError";
            }
            pageSize = Normalizer.normalize(pageSize, Normalizer.Form.NFKC);
            pageNum = Normalizer.normalize(pageNum, Normalizer.Form.NFKC);
            // String.matches with \d accepts only ASCII 0-9 by default, so the normalization above
            // must come first or full-width digits would fail.
            checkPage = !pageSize.matches("\\d+") || !pageNum.matches("\\d+");
            if (checkPage) {
                return "validateError";
            }
        }
        else {
            boolean isValidate = ReportValidatorFactory.getInstance().validate(reportId, conditionStr);
            if (!isValidate) {
                LOGGER.error("new validate query report param error");
                return "validateError";
            }
        }
        return "checkOk";
    }
    
    /**
     * Acts only on a first query and otherwise returns null. It picks the condition map from, in
     * order, the session's parameter map, the parsed conditionStr, or the custom condition in the
     * request (splitting the task by it). It then shifts daylight-saving times, splits again for
     * templates and archived tasks, and prepares the session. A NumberFormatException from prepare
     * ends the user's HTTP session.
     */
    private Map<String, JsonValueObj> handleFirstQuery(boolean isFirstQuery, ReportSession reportSession,
        HttpServletRequest request, String checkBackTaskReportM)
        throws ParaException {
        Map<String, JsonValueObj> reportCond = null;
        if (isFirstQuery) {
            
            if (!reportSession.getParameterMap().isEmpty()) {
                reportCond = reportSession.getParameterMap();
            }
            else if (!IReportConfCheckUtil.isStringEmpty(conditionStr)) {
                reportCond = JSONUtil.transformKeyValueObjMap(conditionStr);
            }
            else {
                reportCond = getProductCond(request);
                reportSession.splitTask(reportCond);
            }
            
            // 对时间条件采用夏令时前后一小时进行处理
            if (TimeZone.getDefault().useDaylightTime() && reportCond != null && reportCond.get("dateRange") != null) {
                
                // Values are epoch seconds. A value is moved when it lies in the second pass of a
                // repeated hour: when clocks fall back from 02:00 to 01:00, the instant one hour
                // before 01:30 standard time also reads as 01:30, so the value becomes that
                // earlier instant. A value in the first pass matches only the hour-later check,
                // which writes back its own value unchanged.
                JsonValueObj valueObj = reportCond.get("dateRange");
                List<JsonValueItem> valueList = valueObj.getValueList();
                for (JsonValueItem jsonValueItem : valueList) {
                    String valueH = jsonValueItem.getValue();
                    // Only all-digit values are converted; any other value passes through
                    // untouched. The shift uses the JVM default time zone through
                    // Calendar.getInstance.
                    if (valueH.matches("\\d+")) {
                        Date baseTime = new Date(Long.parseLong(valueH) * 1000);
                        Calendar base = Calendar.getInstance();
                        base.setTime(baseTime);
                        Calendar pre = Calendar.getInstance();
                        Calendar after = Calendar.getInstance();
                        pre.setTime(baseTime);
                        after.setTime(baseTime);
                        pre.add(Calendar.HOUR_OF_DAY, -1);
                        after.add(Calendar.HOUR_OF_DAY, 1);
                        
                        if (pre.get(Calendar.HOUR_OF_DAY) == base.get(Calendar.HOUR_OF_DAY)) {
                            LOGGER.info("transform1 DST:" + baseTime + " to " + pre.getTime());
                            jsonValueItem.setValue(String.valueOf(pre.getTime().getTime() / 1000));
                            
                        }
                        if (after.get(Calendar.HOUR_OF_DAY) == base.get(Calendar.HOUR_OF_DAY)) {
                            LOGGER.info("transform2 DST:" + baseTime + " to " + after.getTime());
                            
                            jsonValueItem.setValue(String.valueOf(baseTime.getTime() / 1000));
                        }
                    }
                    
                }
            }
            
            // A saved template's condition is applied to the session's task before prepare.
            if (templateId != null) {
                reportSession.splitTask(reportCond);
            }
            // Archived tasks are also split by the condition, except when the configured product
            // name equals one fixed name, ignoring case.
            if (!"SIG V2".equalsIgnoreCase(IReportConfigUtil.getInstance().getProductName())
                && "true".equals(checkBackTaskReportM)) {
                reportSession.splitTask(reportCond);
            }
            try {
                reportSession.prepare(reportCond, false);
            }
            catch (NumberFormatException e) {
                // The user is read before invalidate because an invalidated HttpSession throws
                // IllegalStateException on getAttribute. Without a logged-in user, the method
                // throws at once and writes no log.
                User user = (User)fetchRequest().getSession().getAttribute("currentUser");
                if (user == null) {
                    throw new LegoSecurityException(206L);
                }
                LOGGER.error("conditionStr value is invalid, make NumberFormatException!");
                // Two records are written through the one SysOptLog object: first a bad-data
                // warning with result 0, then, after the session is invalidated, a logout record
                // with result 1. Fields are set again between the two writes because the object is
                // reused.
                this.getSysOptLog().setOperation("lego.err.error");
                this.getSysOptLog().setModule("lego.dic.module.user");
                this.getSysOptLog().setLevel(SysoplogLevel.warning.getValue());
                this.getSysOptLog().setOperator(user.getUserName().trim());
                this.getSysOptLog().setTargetLocal(true);
                this.getSysOptLog().setTarget("lego.dic.module.user");
                this.getSysOptLog().setTerminalIp(user.getIpAdr());
                this.getSysOptLog().setResult(0);
                this.getSysOptLog().setDetail("lego.err.dataerror");
                
                ISysOptLog sysOptLog = ServiceContext.getInstance().getService("sysLogService",
                    ISysOptLog.class);
                sysOptLog.writeOptLog(this.getSysOptLog());
                // Ends the caller's HTTP session, so any later use of it in this request fails.
                this.fetchRequest().getSession().invalidate();
                this.getSysOptLog().setLevel(SysoplogLevel.info.getValue());
                this.getSysOptLog().setResult(1);
                this.getSysOptLog().setModule("lego.dic.module.user");
                this.getSysOptLog().setOperation("lego.lab.com.loginout");
                this.getSysOptLog().setOperator(user.getUserName());
                this.getSysOptLog().setTerminalIp(user.getIpAdr());
                this.getSysOptLog().setTargetLocal(true);
                this.getSysOptLog().setTarget(user.getUserName());
                this.getSysOptLog().setDetail("lego.err.dataerror");
                sysOptLog.writeOptLog(this.getSysOptLog());
                // Thrown only after both records are written, with the field name passed along.
                throw new LegoSecurityException(206L, "conditionStr");
            }
        }
        return reportCond;
    }
    
    /**
     * <p>
     * 渲染报表
     * </p>
     */
    private String drowReport(ReportSession reportSession, HttpServletResponse response, HttpServletRequest request) {
        // Delegates unchanged to drawReport.
        return drawReport(reportSession, response, request);
    }
    
    /**
     * Lays out and fills the report only when the session is prepared and not owned by a
     * background task; otherwise it returns SUCCESS without data. It exits like commDirillReport:
     * "reportViewSp" for a one-table report, SUCCESS for the grid. Failures become ERROR unless
     * they are business exceptions.
     */
    private String drawReport(ReportSession reportSession, HttpServletResponse response, HttpServletRequest request) {
        String result = SUCCESS;
        try {
            //如果有执行计划针对执行计划执行请求。
            if (reportSession.isPrepare() && reportSession.getBackTaskId() <= 0) {
                // provideReportData receives the response writer, which it passes on to
                // getAllChartsImgPath.
                provideReportData(reportSession, response.getWriter());
                if (exportList.isEmpty()) {
                    IReport report = reportSession.getIReport();
                    
                    // Only the "appFlow" report, matched ignoring case, has its export formats
                    // adjusted.
                    if (null != reportId && "appFlow".equalsIgnoreCase(reportId)) {
                        // Uses the same condition source order as handleFirstQuery; the map is
                        // looked up again because this action does not keep it.
                        Map<String, JsonValueObj> reportCond = null;
                        if (!reportSession.getParameterMap().isEmpty()) {
                            reportCond = reportSession.getParameterMap();
                        }
                        else if (!IReportConfCheckUtil.isStringEmpty(conditionStr)) {
                            reportCond = JSONUtil.transformKeyValueObjMap(conditionStr);
                        }
                        else {
                            reportCond = getProductCond(request);
                            reportSession.splitTask(reportCond);
                        }
                        
                        // Requires a "reportType" entry with at least one value. A missing entry
                        // throws NullPointerException, which the handler below turns into ERROR.
                        JsonValueObj valueObj = reportCond.get("reportType");
                        String reportType = valueObj.getValueList().get(0).getValue();
                        
                        // For reportType "1", csv is removed from the report's export list;
                        // otherwise it is added when missing. This happens before the list is
                        // copied into exportList.
                        if ("appFlow".equalsIgnoreCase(reportId) && "1".equals(reportType)) {
                            report.getExportList().remove("csv");
                        }
                        else if (!report.getExportList().contains("csv")) {
                            report.getExportList().add("csv");
                        }
                    }
                    
                    exportList.addAll(report.getExportList());
                    request.setAttribute("refresh", report.getRefresh());
                }
                
                if (1 == reportSession.getIReport().getIRTableList(reportSession.getSwitchOption()).size()) {
                    queryTable(reportSession, request);
                    return "reportViewSp";
                }
            }
            
            return result;
        }
        catch (RuntimeException e) {
            // RuntimeException and checked exceptions get the same handling.
            LOGGER.error("failed to drawReport! " + e.getMessage());
            if (ProductFaceUtil.getInstance().isBusinessException(e)) {
                ProductFaceUtil.getInstance().throwProductException(e.getMessage(), "INFO", e);
            }
            
            return ERROR;
            
        }
        catch (Exception e) {
            LOGGER.error("failed to drawReport! " + e.getMessage());
            if (ProductFaceUtil.getInstance().isBusinessException(e)) {
                ProductFaceUtil.getInstance().throwProductException(e.getMessage(), "INFO", e);
            }
            return ERROR;
        }
    }
    
    /**
     * Answers a poll by writing SUCCESS or "fail", depending on whether the session is prepared.
     * Passing "true" makes getReportSession create a back-task session when none exists for
     * sessionId. A missing session or an exception writes nothing.
     */
    public void isPrepare() {
        ReportSession reportSession = null;
        try {
            ActionContext ctx = ActionContext.getContext();
            HttpServletRequest request = (HttpServletRequest)ctx.get("com.opensymphony.xwork2.dispatcher.HttpServletRequest");
            HttpServletResponse response = (HttpServletResponse)ctx.get("com.opensymphony.xwork2.dispatcher.HttpServletResponse");
            reportSession = getReportSession(request.getSession().getId(), sessionId, "true");
            if (null == reportSession) {
                LOGGER.error("create reportSession failure");
            }
            else {
                if (reportSession.isPrepare()) {
                    response.getWriter().write(SUCCESS);
                }
                else {
                    response.getWriter().write("fail");
                }
            }
        }
        catch (Exception e) {
            LOGGER.error("failed to prePare! " + e.getMessage());
        }
    }
    
    // 客户化定制条件
    private Map<String, JsonValueObj> getProductCond(HttpServletRequest request) {
        // Reads the custom condition from the request attribute "CUSTOM_CONDITION". The cast is
        // unchecked, so a value of another type fails only when it is used. Without the attribute,
        // an empty HashMap is returned rather than null.
        Map<String, JsonValueObj> reportCond = null;
        
        Object obj = request.getAttribute("CUSTOM_CONDITION");
        if (obj != null) {
            reportCond = (Map<String, JsonValueObj>)obj;
        }
        else {
            reportCond = new HashMap<String, JsonValueObj>();
        }
        return reportCond;
    }
    
    /**
     * Works in three modes. With checkBackTaskReportM "true", an existing session for the id is
     * reused, or a back-task session is created for reportId. Otherwise a given id must name an
     * existing session, and reportId is replaced by that session's report id; an unknown id goes
     * to secoOptWithAttack and null is returned. With no id, a new session is created for reportId
     * and the user's locale.
     */
    private ReportSession getReportSession(String httpSessionId, Long reportSessionIdI, String checkBackTaskReportM) {
        ReportSession reportSession = null;
        Locale locale = LocaleUtil.getCurrentUserLocale();
        if ("true".equals(checkBackTaskReportM)) {
            
            if (!ReportSessionManager.getInstance().hasReportSession(reportSessionIdI, httpSessionId)) {
                reportSession = ReportSessionManager.getInstance().createSessionForBackTask(reportId, reportSessionIdI,
                    httpSessionId, locale);
            }
            else {
                reportSession = ReportSessionManager.getInstance().getSessionBySessionId(reportSessionIdI, httpSessionId);
            }
        }
        else if (null != reportSessionIdI) {
            reportSession = ReportSessionManager.getInstance().getSessionBySessionId(reportSessionIdI, httpSessionId);
            if (null == reportSession) {
                LOGGER.error("getReportSession === reportSession is null.Failed to get reportSession by id.");
                secoOptWithAttack();
            }
            else {
                // Later steps, such as the appFlow check in drawReport, rely on reportId matching
                // the session's report, whatever the client sent.
                reportId = reportSession.getIReport().getId();
                LOGGER.info("--------------reportId: " + reportId);
            }
        }
        else {
            reportSession = ReportSessionManager.getInstance().createReportSession(reportId, httpSessionId, locale);
        }
        return reportSession;
    }
    
    /**
     * Starts an asynchronous export of the current session and replies at once with the fields the
     * client needs to poll and download. Failures before submission are logged for the current
     * user and rethrown as LegoCheckedException. The code of a caught LegoCheckedException is
     * kept; any other failure uses code 102.
     */
    public void exportReport() {
        String reportFileName = null;
        try {
            // 产生唯一id表示请求，每次请求一次产生一个新的id
            ActionContext ctx = ActionContext.getContext();
            HttpServletRequest request = (HttpServletRequest)ctx.get("com.opensymphony.xwork2.dispatcher.HttpServletRequest");
            // 16 SecureRandom bytes converted by AESUtil.parseByte2HexStr; the empty status is
            // registered first, before any step that can fail.
            byte[] bytes = new byte[16];
            SecureRandom sr = new SecureRandom();
            sr.nextBytes(bytes);
            String requestSessionId = AESUtil.parseByte2HexStr(bytes);
            setReportExportStatus(requestSessionId, "");
            
            // "false" means sessionId must name an existing session, or reportId is used for a new
            // one.
            ReportSession reportSession = getReportSession(request.getSession().getId(), sessionId, "false");
            if (null == reportSession) {
                throw new LegoCheckedException(570507L);
            }
            // prepareJasper runs on the request thread, so its failures reach the client directly
            // instead of through the status map.
            reportSession.prepareJasper();
            
            List<ReportSession> reportSessionList = new ArrayList<ReportSession>();
            reportSessionList.add(reportSession);
            
            // Same pattern as fileTime. The client must send this value back so downloadFile finds
            // the directory <webapp root>/temp/<tmpTime>.
            String tmpTime = new SimpleDateFormat("yyyyMMdd_HH_mm_ss").format(new Date());
            final String downloadFilePath = ServletActionContext.getServletContext().getRealPath("/") + File.separator
                + "temp" + File.separator + tmpTime;
            IReport report = reportSessionList.get(0).getIReport();
            reportFileName = IReportUtil.getProperty(report.getIRDefine().getTitle(), report.getId(),
                LocaleUtil.getCurrentUserLocale());
            HttpSession session = request.getSession();
            // Captured here and placed into the worker's ActionContext in run.
            final String contextPath = request.getContextPath();
            final String remoteAddr = request.getRemoteAddr();
            // Taken after every step that can throw, just before submission; the worker releases
            // it in its finally block, SpecialReportDiscardPolicy when the task is rejected.
            if (!OperateLocker.getInstance().addOneExecutingOperate(OperateLockEnum.EXPORT_REPORT)) {
                throw new LegoCheckedException(570516L);
            }
            
            Runnable runnable = new SubRunnable(this, ctx, reportSessionList, request, session, type, reportFileName,
                requestSessionId, downloadFilePath, contextPath, remoteAddr);
            // Set on every call; it lets even the core thread end after KEEP_ALIVE_TIME idle
            // minutes.
            executor.allowCoreThreadTimeOut(true);
            // When threads and queue are full, execute calls SpecialReportDiscardPolicy on this
            // thread, which sets "serverBusy"; the reply below is still sent.
            executor.execute(runnable);
            // Keys the client reads: formType, reportFileName and fileTime to build the download
            // request, and requestSessionId for polling.
            Map<String, Object> resultMap = new HashMap<String, Object>();
            resultMap.put("formType", type);
            resultMap.put("reportFileName", reportFileName);
            resultMap.put("fileTime", tmpTime);
            resultMap.put("requestSessionId", requestSessionId);
            LOGGER.info("end QueryReport exportReport function");
            responseResultObj(resultMap);
            return;
        }
        catch (LegoCheckedException e) {
            LOGGER.error("LegoCheckedException exportReport " + e.getMessage());
            // recordSysOptLog dereferences the user, so these logs need a "currentUser" attribute
            // in the HTTP session.
            recordSysOptLog((User)fetchRequest().getSession().getAttribute("currentUser"), reportFileName,
                "atic.analysis", formType, true, false, SysoplogLevel.normal, "export.report.fail", new String[0]);
            throw new LegoCheckedException(e.getErrorCode());
        }
        catch (RuntimeException e) {
            LOGGER.error("RuntimeException exportReport " + e.getMessage());
            recordSysOptLog((User)fetchRequest().getSession().getAttribute("currentUser"), reportFileName,
                "atic.analysis", formType, true, false, SysoplogLevel.normal, "export.report.fail", new String[0]);
            throw new LegoCheckedException(102L);
        }
        catch (Exception e) {
            LOGGER.error("Exception exportReport " + e.getMessage());
            recordSysOptLog((User)fetchRequest().getSession().getAttribute("currentUser"), reportFileName,
                "atic.analysis", formType, true, false, SysoplogLevel.normal, "export.report.fail", new String[0]);
            throw new LegoCheckedException(102L);
        }
    }
    
    /**
     * Carries the request-scoped objects an export needs onto a pool thread and reports the
     * outcome through reportExportStatus.
     */
    private static class SubRunnable implements Runnable {
        
        private ActionSupport action;
        
        private ActionContext ctx = null;
        
        private List<ReportSession> reportSessionList = null;
        
        private HttpServletRequest request = null;
        
        private HttpSession session;
        
        private String contextPath = "";
        
        private String remoteAddr;
        
        private String formType;
        
        private String tempReportFileName = "";
        
        private String requestSessionId = "";
        
        private String downloadFilePath = "";
        
        protected SubRunnable(ActionSupport action, ActionContext ctx, List<ReportSession> reportSessionList,
            HttpServletRequest request, HttpSession session, String formType, String tempReportFileName,
            String requestSessionId, String downloadFilePath, String contextPath, String remoteAddr) {
            // The constructor runs on the submitting thread, so this setContext affects that
            // thread. ActionContext is thread-local in XWork, which is why run sets it again on
            // the worker thread.
            super();
            ctx.put("com.opensymphony.xwork2.dispatcher.HttpServletRequest", request);
            ActionContext.setContext(ctx);
            this.action = action;
            this.ctx = ctx;
            this.reportSessionList = reportSessionList;
            this.request = request;
            this.session = session;
            this.formType = formType;
            this.tempReportFileName = tempReportFileName;
            this.requestSessionId = requestSessionId;
            this.downloadFilePath = downloadFilePath;
            this.contextPath = contextPath;
            this.remoteAddr = remoteAddr;
        }
        
        @Override
        public void run() {
            try {
                // The user is read from the HttpSession object held since submission.
                User currentUser = (User)session.getAttribute("currentUser");
                ctx.put("com.opensymphony.xwork2.dispatcher.HttpServletRequest", request);
                ctx.put("currentUser", currentUser);
                ctx.put("contextPath", contextPath);
                ctx.put("remoteAddr", remoteAddr);
                ActionContext.setContext(ctx);
                // The response comes from the context carried over from the request thread.
                HttpServletResponse response = (HttpServletResponse)ctx.get("com.opensymphony.xwork2.dispatcher.HttpServletResponse");
                ExportReport exportReport = new ExportReport(reportSessionList, request, response);
                Boolean exportStatus = exportReport.export(formType, tempReportFileName, downloadFilePath);
                // A null result leaves the status as exportReport set it. true gives "finished";
                // false gives "exportError".
                if (null != exportStatus) {
                    setReportExportStatus(requestSessionId, exportStatus ? "finished" : "exportError");
                    if (!exportStatus) {
                        LOGGER.error("exportReport error!");
                        recordSysOptLog((User)session.getAttribute("currentUser"), "export.report", "atic.analysis",
                            formType, false, false, SysoplogLevel.info, "export.report.fail", new String[0]);
                    }
                }
            }
            catch (LegoCheckedException e) {
                
                // The status becomes the localized text of the key "lego.err." plus the code; for
                // example, code 570516 gives the key "lego.err.570516".
                long errorCode = e.getErrorCode();
                String errorMsg = action.getText("lego.err." + errorCode);
                setReportExportStatus(requestSessionId, errorMsg);
                LOGGER.error(String.format("ExportReport errorCode : [%s].", errorCode));
                recordSysOptLog((User)session.getAttribute("currentUser"), "export.report", "atic.analysis", formType,
                    false, false, SysoplogLevel.info, "lego.err." + errorCode, new String[0]);
            }
            catch (RuntimeException e) {
                // Runtime failures set "exportError" and write no operation log.
                setReportExportStatus(requestSessionId, "exportError");
                LOGGER.error("exportReport error! " + e.getMessage());
            }
            finally {
                // Also reached for throwables that the handlers above do not catch, so the slot is
                // freed whatever run ends with.
                OperateLocker.getInstance().removeOneExecutingOperate(OperateLockEnum.EXPORT_REPORT);
            }
        }
        
        /**
         * Read by SpecialReportDiscardPolicy to mark the rejected request.
         */
        public String getRequestSessionId() {
            return requestSessionId;
        }
    }
    
    /**
     * Runs on the submitting thread when every thread is busy and the queue is full. The task is
     * dropped without running, so its status is set to "serverBusy" for the client's next poll and
     * the export slot that exportReport took is released. Rejected tasks of any other type are
     * only logged.
     */
    private static class SpecialReportDiscardPolicy implements RejectedExecutionHandler {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor exec) {
            LOGGER.info("the current number of threads in the pool: " + exec.getPoolSize());
            if (r instanceof SubRunnable) {
                SubRunnable runnable = (SubRunnable)r;
                LOGGER.info("runnable.getRequestSessionId() : " + runnable.getRequestSessionId());
                setReportExportStatus(runnable.getRequestSessionId(), "serverBusy");
                OperateLocker.getInstance().removeOneExecutingOperate(OperateLockEnum.EXPORT_REPORT);
            }
        }
    }
    
    /**
     * 返回导出状态
     */
    public void ajaxReportExportStatus() {
        
        // Writes the status for requestSessionId when AticUtil.isNull reports it as set, then
        // deletes the entry, so a later poll with the same id writes nothing.
        if (!AticUtil.isNull(getReportExportStatus(requestSessionId))) {
            responseResult(QueryReport.getReportExportStatus(requestSessionId));
            
            // 返回后清除该请求的导出状态
            QueryReport.removeReportExportStatus(requestSessionId);
        }
    }
    
    /**
     * 获取请求对应的导出状态
     */
    public static String getReportExportStatus(String httpSessionId) {
        // In the calls shown, the key is the request id from exportReport; returns null for an
        // unknown or removed id.
        return reportExportStatus.get(httpSessionId);
    }
    
    /**
     * 移除请求对应的导出状态
     */
    public static String removeReportExportStatus(String httpSessionId) {
        return reportExportStatus.remove(httpSessionId);
    }
    
    /**
     * 设置请求对应的导出状态
     */
    public static void setReportExportStatus(String httpSessionId, String reportExportStatusStr) {
        // Overwrites any earlier status, so the last writer wins.
        reportExportStatus.put(httpSessionId, reportExportStatusStr);
    }
    
    /**
     * 下载导出文件
     * 
     * @return 处理结果
     */
    public String downloadFile() {
        // Serves a finished export. It rebuilds <webapp
        // root>/temp/<fileTime>/<downloadFileName>(<fileTime>)<suffix>, checks that the file
        // exists inside temp, reads it into memory, and exposes it as inputStream under an encoded
        // file name. For example, name "R" with csv and suffix ".zip" gives
        // temp/<fileTime>/R(<fileTime>)_csv.zip.
        String suffix = getExportSuffix(formType); // csv为文件夹时单独处理
        if ("csv".equalsIgnoreCase(formType) && suffix.equalsIgnoreCase(".zip")) {
            suffix = "_csv" + suffix;
        }
        
        final String tempDirPath = ServletActionContext.getServletContext().getRealPath("/") + File.separator
            + "temp";
        final String downloadFileDirPath = tempDirPath + File.separator + fileTime;
        final String downloadFilePath = downloadFileDirPath + File.separator + downloadFileName + "("
            + fileTime + ")" + suffix;
        String optTarget = downloadFileName;
        // 判断该文件是否存在，且位于导出临时目录内
        File f = new File(downloadFilePath);
        // Because containment is checked on canonical paths, a downloadFileName or fileTime
        // holding "../" that resolves outside temp is refused like a missing file.
        if (!f.exists() || !isInsideDir(f, new File(tempDirPath))) {
            LOGGER.error("file is not exist.");
            recordSysOptLog((User)fetchRequest().getSession().getAttribute("currentUser"), optTarget, "atic.analysis",
                formType, false, false, SysoplogLevel.normal, "export.report.fail", new String[0]);
            return ERROR;
        }
        
        try {
            // FileUtils.copyFileDeleteSrc returns the file's bytes, so the response is served from
            // memory. The name built next wraps its GBK bytes as ISO-8859-1 characters, one per
            // byte, so writing it out as ISO-8859-1 yields the GBK bytes unchanged.
            byte[] filebytes = FileUtils.copyFileDeleteSrc(downloadFilePath);
            // 下载的文件名
            downloadFileName = new String((optTarget + "(" + fileTime + ")" + suffix).getBytes("gbk"), "ISO8859-1");
            inputStream = new ByteArrayInputStream(filebytes);
            return SUCCESS;
        }
        catch (FileNotFoundException e) {
            LOGGER.error("file is not found error.");
            recordSysOptLog((User)fetchRequest().getSession().getAttribute("currentUser"), optTarget, "atic.analysis",
                formType, false, false, SysoplogLevel.normal, "export.report.fail", new String[0]);
            return ERROR;
        }
        catch (UnsupportedEncodingException e) {
            LOGGER.error("UnsupportedEncodingException error.");
            recordSysOptLog((User)fetchRequest().getSession().getAttribute("currentUser"), optTarget, "atic.analysis",
                formType, false, false, SysoplogLevel.normal, "export.report.fail", new String[0]);
            return ERROR;
        }
        catch (IOException e) {
            LOGGER.error("downloadFile copyFileDeleteSrc error" + e.getMessage());
            recordSysOptLog((User)fetchRequest().getSession().getAttribute("currentUser"), optTarget, "atic.analysis",
                formType, false, false, SysoplogLevel.normal, "export.report.fail", new String[0]);
            return ERROR;
        }
    }
    
    /**
     * True when the file's canonical path starts with the directory's canonical path plus a
     * separator. The separator keeps a sibling such as temp2 from matching temp, and canonical
     * paths resolve "..". Any IOException yields false.
     */
    private static boolean isInsideDir(File file, File dir) {
        try {
            return file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
        }
        catch (IOException e) {
            return false;
        }
    }
    
    /**
     * Static so SubRunnable can call it from pool threads. It writes one record through
     * sysLogService, with result 1 when isSuccess and 0 otherwise and the level taken from
     * sysoplogLevel. currentUser must not be null.
     */
    private static void recordSysOptLog(User currentUser, String operation, String module, String target,
        boolean targetLocal, boolean isSuccess, SysoplogLevel sysoplogLevel, String detail, String[] detailPara) {
        com.hs.lego.core.system.syslog.sdk.model.SysOptLog sLog = new com.hs.lego.core.system.syslog.sdk.model.SysOptLog();
        ISysOptLog sysOpLog = ServiceContext.getInstance().getService("sysLogService", SysOptLogImpl.class);
        sLog.setDate(new Date());
        sLog.setTarget(target);
        sLog.setModule(module);
        sLog.setOperation(operation);
        sLog.setDetail(detail);
        sLog.setOperator(currentUser.getUserName());
        sLog.setTerminalIp(currentUser.getIpAdr());
        sLog.setTargetLocal(targetLocal);
        sLog.setLevel(sysoplogLevel.getValue());
        if (isSuccess) {
            sLog.setResult(1);
        }
        else {
            sLog.setResult(0);
        }
        sysOpLog.writeOptLog(sLog);
    }
    
    /**
     * Maps a format to the suffix of the file in temp; "3" maps like rtf and "4" like the zip
     * formats. Unknown values come back unchanged, so "txt" gives "txt" with no dot. csv gives
     * ".zip" here but ".csv" in getSuffixName.
     */
    private String getExportSuffix(String fileType) {
        
        if ("pdf".equals(fileType) || "print".equals(fileType)) {
            return ".pdf";
        }
        else if ("3".equals(fileType)) {
            return ".rtf";
        }
        else if ("rtf".equals(fileType)) {
            return ".rtf";
        }
        else if ("word".equals(fileType)) {
            return ".doc";
        }
        else if ("excel".equals(fileType)) {
            return ".xls";
        }
        else if ("html".equals(fileType)) {
            return ".zip";
        }
        else if ("csv".equals(fileType)) {
            return ".zip";
        }
        else if ("4".equals(fileType)) {
            return ".zip";
        }
        else {
            return fileType;
        }
    }
    
    /**
     * Prepares the mail form by putting sessionId, type, the report's export formats and a default
     * subject from getChangeFileName into request attributes. Returns "" when no session exists.
     */
    public String sendMailPage() {
        ActionContext ctx = ActionContext.getContext();
        HttpServletRequest request = (HttpServletRequest)ctx.get("com.opensymphony.xwork2.dispatcher.HttpServletRequest");
        request.setAttribute("sessionId", sessionId);
        request.setAttribute("type", type);
        ReportSession reportSession = getReportSession(request.getSession().getId(), sessionId, "false");
        if (null == reportSession) {
            return "";
        }
        List<String> exeportList = reportSession.getIReport().getExportList();
        request.setAttribute("exeportList", exeportList);
        String themeLocal = getChangeFileName(reportSession);
        request.setAttribute("mailTheme", themeLocal);
        return SUCCESS;
    }
    
    /**
     * 报表批量导出并且发送邮件
     */
    public void exportAndSendEmail() {
        // The slot is taken before try, so a refusal throws without reaching the finally block
        // that releases it; once taken, finally frees it on every path.
        if (!OperateLocker.getInstance().addOneExecutingOperate(OperateLockEnum.exportAndSendEmail)) {
            throw new LegoCheckedException(570516L);
        }
        try {
            ActionContext ctx = ActionContext.getContext();
            HttpServletRequest request = (HttpServletRequest)ctx.get("com.opensymphony.xwork2.dispatcher.HttpServletRequest");
            HttpServletResponse response = (HttpServletResponse)ctx.get("com.opensymphony.xwork2.dispatcher.HttpServletResponse");
            response.setCharacterEncoding("UTF-8");
            ReportSession reportSession = getReportSession(request.getSession().getId(), sessionId, "false");
            if (null == reportSession) {
                return;
            }
            reportSession.prepareJasper();
            List<ReportSession> reportSessionList = new ArrayList<ReportSession>();
            reportSessionList.add(reportSession);
            // 收件人
            String[] totalAddressees = null;
            // 抄送人
            if (null != ccAddressee && ccAddressee.length() > 0) {
                // Each entry keeps its semicolon list as one string; copy addresses go into a
                // second entry only when ccAddressee is non-empty.
                totalAddressees = new String[] {
                    mainAddressees, ccAddressee
                };
            }
            else {
                totalAddressees = new String[] {
                    mainAddressees
                };
            }
            
            ExportReport exportReport = new ExportReport(reportSessionList, request, response);
            // A null or empty exportTypes skips both export and mail and writes no body.
            if (null != exportTypes && exportTypes.length() > 0) {
                String[] exportTypeArray = exportTypes.split(COMMA);
                String fileName = getChangeFileName(reportSession);
                // A directory named by random.nextDouble under the temp image path keeps
                // concurrent mails apart. Files go into a subdirectory named fileName, and
                // <randomPath>/<fileName>.zip is the path handed to notifySendEmail.
                String randomPath = IReportUtil.getIReportTempImagePath() + File.separator + random.nextDouble()
                    + File.separator;
                String realPath = randomPath + File.separator + fileName + File.separator;
                File realPathFile = new File(realPath);
                if (!realPathFile.exists()) {
                    boolean mkdirs = realPathFile.mkdirs();
                    if (!mkdirs) {
                        LOGGER.error("mkdirs:" + mkdirs);
                    }
                }
                String result = "";
                int num = exportTypeArray.length;
                // timeExport writes each format as fileName plus getSuffixName, so "pdf,csv" gives
                // fileName.pdf and fileName.csv. A non-null result is an error text: it is written
                // to the response and logged, and the remaining formats and the mail are skipped.
                for (int index = 0; index < num; index++) {
                    result = exportReport.timeExport(exportTypeArray[index], realPath,
                        fileName + getSuffixName(exportTypeArray[index]));
                    if (null != result) {
                        response.getWriter().write(result);
                        LOGGER.error("export failed , the failed message is:" + result);
                        processSendEmailLog(result, totalAddressees);
                        return;
                    }
                    
                }
                IReportMgrUtil.exportToZipFile(randomPath, fileName, null);
                String sendReturnMessage = ProductFaceUtil.getInstance().notifySendEmail(totalAddressees, theme,
                    content, randomPath + File.separator + fileName + ".zip");
                
                // null, "" or "success" count as sent; any other text is written back to the
                // client.
                if (null != sendReturnMessage && !"".equals(sendReturnMessage) && !"success".equals(sendReturnMessage)) {
                    processSendEmailLog(result, totalAddressees);
                    response.getWriter().write(sendReturnMessage);
                }
                else {
                    processSendEmailLog("success", totalAddressees);
                    response.getWriter().write(SUCCESS);
                }
            }
            
            return;
        }
        catch (IOException e) {
            // Each failure path logs a record with mainAddressees as the target and an error key
            // ("lego.err." plus the code for LegoCheckedException); nothing is written to the
            // response.
            String userName = ProductFaceUtil.getInstance().getUserName();
            SysOptLog sog = new SysOptLog("report.manager", "report.commom.sysLog", mainAddressees, 1,
                "lego.err.570507", userName, SysoplogLevel.normal.getValue());
            IReportLogManager.getInstance().printSysLog(sog);
            LOGGER.error("export and send Email failed!");
        }
        catch (LegoCheckedException e) {
            LOGGER.error("export and send Email failed! LegoCheckedException");
           
            String userName = ProductFaceUtil.getInstance().getUserName();
            SysOptLog sog = new SysOptLog("report.manager", "report.commom.sysLog", mainAddressees, 1,
                "lego.err." + e.getErrorCode(), userName,
                SysoplogLevel.normal.getValue());
            IReportLogManager.getInstance().printSysLog(sog);
        }
        catch (RuntimeException e) {
            String userName = ProductFaceUtil.getInstance().getUserName();
            SysOptLog sog = new SysOptLog("report.manager", "report.commom.sysLog", mainAddressees, 1,
                "lego.err.570507", userName, SysoplogLevel.normal.getValue());
            IReportLogManager.getInstance().printSysLog(sog);
            LOGGER.error("export and send Email failed!");
        }
        catch (Exception e) {
            LOGGER.error("export and send Email failed! Exception");
            String userName = ProductFaceUtil.getInstance().getUserName();
            SysOptLog sog = new SysOptLog("report.manager", "report.commom.sysLog", mainAddressees, 1,
                "lego.err.570507", userName, SysoplogLevel.normal.getValue());
            IReportLogManager.getInstance().printSysLog(sog);
        }
        finally {
            OperateLocker.getInstance().removeOneExecutingOperate(OperateLockEnum.exportAndSendEmail);
        }
    }
    
    /**
     * Rewrites the given array in place: each semicolon list becomes its addresses passed through
     * AnonymousContentUtil.getAnonymousMailContent and rejoined with ';'. The first entry is the
     * log target, and the whole array becomes the detail parameters. A returnStr equal to SUCCESS
     * gives result 0 and the success key; anything else gives result 1 and the failure key.
     */
    private void processSendEmailLog(String returnStr, String[] emailAddress) {
        for (int i = 0; i < emailAddress.length; i++) {
            StringBuffer mainEmailsAddress = new StringBuffer();
            String emailAddresses = emailAddress[i];
            if (!AticUtil.isNull(emailAddresses)) {
                String[] emails = emailAddresses.split(";");
                for (int j = 0; j < emails.length; j++) {
                    String address = emails[j];
                    mainEmailsAddress.append(AnonymousContentUtil.getAnonymousMailContent(address)).append(';');
                    
                }
                // Drops the ';' appended after the last address.
                emailAddress[i] = mainEmailsAddress.substring(0, mainEmailsAddress.lastIndexOf(";"));
            }
        }
        String userName = ProductFaceUtil.getInstance().getUserName();
        SysOptLog sysOptLog = new SysOptLog("report.manager", "report.commom.sysLog", emailAddress[0], 1,
            "report.commom.sysLog.failure", userName, SysoplogLevel.normal.getValue());
        sysOptLog.setDetailPara(emailAddress);
        
        if (SUCCESS.equals(returnStr)) {
            sysOptLog.setDetail("report.commom.sysLog.success");
            sysOptLog.setResult(0);
        }
        else {
            sysOptLog.setDetail("report.commom.sysLog.failure");
            sysOptLog.setResult(1);
        }
        sysOptLog.setTarget(emailAddress[0]);
        IReportLogManager.getInstance().printSysLog(sysOptLog);
    }
    
    /**
     * Builds a file name from the localized report title plus "(yyyyMMdd_HH_mm_ss)". The regex
     * replaces / : - ~ ` * ? " < > | with '_', so the title "A/B-C" becomes "A_B_C(...)", while
     * the parentheses and the timestamp's underscores stay. replaceAllBlank then handles blanks.
     */
    private String getChangeFileName(ReportSession reportSession) {
        IReport report = reportSession.getIReport();
        String fileName = IReportUtil.getProperty(report.getIRDefine().getTitle(), report.getId(),
            LocaleUtil.getCurrentUserLocale());
        String tmpTime = new SimpleDateFormat("yyyyMMdd_HH_mm_ss").format(new Date());
        
        fileName += "(" + tmpTime + ")";
        fileName = fileName.replaceAll("[/\\:\\-~`*?\"<>|]", "_");// 特殊字符替换
        
        fileName = IReportMgrUtil.replaceAllBlank(fileName);
        return fileName;
    }
    
    /**
     * Case-insensitive format-to-suffix map used for mail exports; an unknown or null format gives
     * "", which validateExportType treats as invalid.
     */
    private String getSuffixName(String fileType) {
        String suffixName = "";
        if ("pdf".equalsIgnoreCase(fileType)) {
            suffixName = ".pdf";
        }
        else if ("excel".equalsIgnoreCase(fileType)) {
            suffixName = ".xls";
        }
        else if ("html".equalsIgnoreCase(fileType)) {
            suffixName = ".zip";
        }
        else if ("csv".equalsIgnoreCase(fileType)) {
            suffixName = ".csv";
        }
        else if ("rtf".equalsIgnoreCase(fileType)) {
            suffixName = ".rtf";
        }
        else {
            suffixName = "";
        }
        return suffixName;
    }
    
    /**
     * Places the report's components on a grid of columnNumber columns, row by row. A component
     * wider than the grid is narrowed to it; one that does not fit in the rest of the row starts a
     * new row, with an empty ComponentElement filling the gap. With 2 columns and colspans 1, 2,
     * 1: the first goes to (0,0); the second does not fit, so a width-1 filler takes (0,1) and it
     * goes to (1,0); the third goes to (2,0) with no filler because row 1 is full.
     */
    private void provideReportData(ReportSession reportSession, PrintWriter pw)
        throws ProviderException {
        IReport report = reportSession.getIReport();
        columnNumber = report.getIRDefine().getColumnNumber();
        int row = 0;
        int column = 0;
        // Chart image paths come from the session in one call and are looked up by chart id below.
        Map<String, String[]> imagePaths = reportSession.getAllChartsImgPath(pw);
        for (ComponentElement componentElement : report.getElementList()) {
            if (componentElement.getColspan() > columnNumber) {
                componentElement.setColspan(columnNumber);
            }
            
            if (columnNumber < column + componentElement.getColspan()) {
                if (columnNumber > column) {
                    ComponentElement empty = new ComponentElement();
                    empty.setRow(row);
                    empty.setColumn(column);
                    empty.setColspan(columnNumber - column);
                    elementList.add(empty);
                }
                ++row;
                column = 0;
            }
            
            // Charts are wrapped in a new ImageObj, while tables and text fields are added
            // themselves after their row and column are set. Components of other types are not
            // added, but they still take up their columns.
            if (componentElement instanceof IRChart) {
                IRChart iChart = (IRChart)componentElement;
                ImageObj imageObj = new ImageObj();
                imageObj.setShowLegend(iChart.isLegend());
                imageObj.setImagePath(imagePaths.get(iChart.getId()));
                imageObj.setLegendList(reportSession.getImgLegendMap(iChart.getId()));
                imageObj.setRow(row);
                imageObj.setColumn(column);
                imageObj.setNum(iChart.getNum());
                imageObj.setColspan(iChart.getColspan());
                elementList.add(imageObj);
            }
            
            if (componentElement instanceof IRTable) {
                IRTable iTable = (IRTable)componentElement;
                iTable.setRow(row);
                iTable.setColumn(column);
                // Table titles are replaced in place by their localized text.
                iTable.setTitle(IReportUtil.getProperty(iTable.getTitle(), report.getId(),
                    LocaleUtil.getCurrentUserLocale()));
                elementList.add(iTable);
            }
            
            if (componentElement instanceof IRTextField) {
                IRTextField temp = (IRTextField)componentElement;
                temp.setRow(row);
                temp.setColumn(column);
                elementList.add(temp);
            }
            column += componentElement.getColspan();
        }
        
        // A filler covers the first row only when nothing at all was added; a partly filled last
        // row gets no filler.
        if (elementList.isEmpty() && column < columnNumber) {
            ComponentElement empty = new ComponentElement();
            empty.setRow(row);
            empty.setColumn(column);
            empty.setColspan(columnNumber - column);
            elementList.add(empty);
        }
    }
    
    /**
     * Loads one page of the first table for the current switch option into tableObj. pageNum
     * defaults to 1 and pageSize to 0 when absent, and non-numeric text throws
     * NumberFormatException. The sort order, or null for none, is stored in the session's order
     * map under the table id before the page is read.
     */
    public void queryTable(ReportSession reportSession, HttpServletRequest request) {
        IRTable iRTable = reportSession.getIReport().getIRTableList(reportSession.getSwitchOption()).get(0);
        int pageNumM = 1;
        if (pageNum != null) {
            pageNumM = Integer.parseInt(pageNum);
        }
        int pageSizeM = 0;
        if (pageSize != null) {
            pageSizeM = Integer.parseInt(pageSize);
        }
        OrderInfo orderInfo = null;
        if (orderField != null && !orderField.isEmpty() && !orderField.equals("null")) {
            orderInfo = new OrderInfo();
            orderInfo.setOrderField(orderField);
            orderInfo.setOrderType(orderType);
        }
        reportSession.getOrderInfoMap().put(iRTable.getId(), orderInfo);
        tableObj = reportSession.getTableData(iRTable, pageNumM, pageSizeM, orderInfo, false);
    }
    
    public String getReportId() {
        return reportId;
    }
    
    public void setReportId(String reportId) {
        this.reportId = reportId;
    }
    
    public Long getSessionId() {
        return sessionId;
    }
    
    public void setSessionId(Long sessionId) {
        this.sessionId = sessionId;
    }
    
    public List<String> getExportList() {
        return exportList;
    }
    
    public void setExportList(List<String> exportList) {
        this.exportList = exportList;
    }
    
    /**
     * Reads "maxExportCount" from the configuration again on each call, falling back to 2000 when
     * it is missing or empty. It overwrites the field, so a value given through the setter is
     * replaced. Non-numeric configuration text throws NumberFormatException.
     */
    public int getMaxExportCount() {
        IReportConfigUtil reportCfg = IReportConfigUtil.getInstance();
        String maxExportStr = reportCfg.getConfig("maxExportCount"); // 最大导出记录数
        if (null != maxExportStr && !maxExportStr.isEmpty()) {
            this.maxExportCount = Integer.parseInt(maxExportStr);
        }
        else {
            this.maxExportCount = 2000;
        }
        return this.maxExportCount;
    }
    
    public void setMaxExportCount(int maxExportCount) {
        this.maxExportCount = maxExportCount;
    }
    
    /**
     * Built once per action from the "export.confirm.datacountExceed" pattern. MessageFormat
     * formats the number with grouping, so 2000 shows as "2,000" under an English default locale.
     */
    public String getExportCountAlert() {
        if (null == exportCountAlert || exportCountAlert.isEmpty()) {
            String maxReportAlert = LocaleUtil.getLocaleText("export.confirm.datacountExceed");
            this.exportCountAlert = MessageFormat.format(maxReportAlert, getMaxExportCount());
        }
        return exportCountAlert;
    }
    
    public void setExportCountAlert(String exportCountAlert) {
        this.exportCountAlert = exportCountAlert;
    }
    
    public String getConditionStr() {
        return conditionStr;
    }
    
    public void setConditionStr(String conditionStr) {
        this.conditionStr = conditionStr;
    }
    
    public List<ComponentElement> getElementList() {
        return elementList;
    }
    
    public void setElementList(List<ComponentElement> elementList) {
        this.elementList = elementList;
    }
    
    public TableObj getTableObj() {
        return tableObj;
    }
    
    public void setTableObj(TableObj tableObj) {
        this.tableObj = tableObj;
    }
    
    public String getSessionIds() {
        return sessionIds;
    }
    
    public void setSessionIds(String sessionIds) {
        this.sessionIds = sessionIds;
    }
    
    public String getTemplateName() {
        return templateName;
    }
    
    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }
    
    public int getColumnNumber() {
        return columnNumber;
    }
    
    public void setColumnNumber(int columnNumber) {
        this.columnNumber = columnNumber;
    }
    
    /**
     * The raw "showQueryReportType" setting is passed through
     * IReportUtil.parseShowQueryReportType; importTurnBackTaskPage appends the result after the
     * session id.
     */
    public String getShowQueryReportType() {
        String showQueryReport = IReportConfigUtil.getInstance().getConfig("showQueryReportType");
        return IReportUtil.parseShowQueryReportType(showQueryReport);
    }
    
    public String getTemplateId() {
        return templateId;
    }
    
    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }
    
    public boolean isSaveCond() {
        return saveCond;
    }
    
    public void setSaveCond(boolean saveCond) {
        this.saveCond = saveCond;
    }
    
    /**
     * Valid only when getSuffixName knows type: "pdf" passes, while "word" fails here even though
     * getExportSuffix maps it.
     */
    public boolean validateExportType() {
        String suffixName = getSuffixName(type);
        if ("".equals(suffixName)) {
            return false;
        }
        else {
            return true;
        }
    }
    
    /**
     * Accepts only "print" or "email" exactly, case-sensitive; type must not be null.
     */
    public boolean validateType() {
        String regex = "^(print|email)$";
        if (!type.matches(regex)) {
            return false;
        }
        else {
            return true;
        }
    }
    
    /**
     * Returns true whenever it returns; an unknown reportId or a condition that is not valid JSON
     * is reported through secoOptWithAttack.
     */
    private boolean validateImportTurnBackTaskPage() {
        IReport report = PluginManager.getInstance().getReportPlugin(reportId);
        if (null == report) {
            LOGGER.error("validateImportTurnBackTaskPage.Report is null.Failed to get report by id.");
            secoOptWithAttack();
        }
        boolean jsonValidFlag = JSONUtil.isValidJsonStr(conditionStr);
        if (!jsonValidFlag) {
            LOGGER.error("conditionStr is invalid jsonstr, and redirect to attack process. conditionStr: " + conditionStr);
            secoOptWithAttack();
        }
        return true;
    }
    
    /**
     * Looks the session up by sessionId under the current HTTP session. When the session exists
     * and reportId is null, only paging is checked: both values present and ASCII digits after
     * NFKC normalization. Otherwise reportId must name a plugin and conditionStr must be valid
     * JSON, each failure going to secoOptWithAttack, and true is returned when control reaches the
     * end.
     */
    private boolean validateQueryReport() {
        // 如果获取不到报表,或者报表id设置错误时，报错
        ReportSession reportSession = ReportSessionManager.getInstance().getSessionBySessionId(sessionId,
            fetchRequest().getSession().getId());
        if (null == reportSession) {
            LOGGER.error("validateQueryReport.ReportSession is null.Failed to get reportSession.");
            secoOptWithAttack();
        }
        else if (reportId == null) {
            if (pageSize == null) {
                return false;
            }
            
            if (pageNum == null) {
                return false;
            }
            
            // The normalized values are stored back, so queryTable later parses the normalized
            // text.
            pageSize = Normalizer.normalize(pageSize, Normalizer.Form.NFKC);
            pageNum = Normalizer.normalize(pageNum, Normalizer.Form.NFKC);
            
            if (pageSize.matches("\\d+") && pageNum.matches("\\d+")) {
                return true;
            }
            else {
                return false;
            }
        }
        
        IReport report = PluginManager.getInstance().getReportPlugin(reportId);
        if (null == report) {
            LOGGER.error("validateQueryReport.Report is null.Failed to get report by id......");
            secoOptWithAttack();
        }
        boolean jsonValidFlag = JSONUtil.isValidJsonStr(conditionStr);
        if (!jsonValidFlag) {
            LOGGER.error("conditionStr is invalid jsonstr, and redirect to attack process. conditionStr: " + conditionStr);
            secoOptWithAttack();
        }
        return true;
    }
    
    public boolean validateEmailThem() {
        // 正则校验字符
        String regex = "(?im-)^(?!null$)[\\u4e00-\\u9fa5|\\。|\\，|\\：|\\；|\\！|\\？|\\、|\\《|\\》|\\“|\\”|\\‘|\\’|\\￥|\\（|\\）|\\【|\\】|\\…|\\ |\\w|\\!|\\:|\\;|\\?|\\.|\\,|\\(|\\)]*$";
        // A null or blank theme passes. Otherwise the whole subject may use only CJK ideographs,
        // the listed full-width punctuation, space, word characters, '|' and ! : ; ? . , ( ). The
        // lookahead with flag i rejects "null" in any case. "Report (A)" passes; "a<b" fails.
        if (null != theme && !"".equals(theme.trim())) {
            return theme.matches(regex);
        }
        return true;
    }
    
    /**
     * Joins the values of one condition with commas, so values "3" and "7" give "3,7"; an empty or
     * null list gives null. The id must be present in reportCond, because the result of get(id) is
     * dereferenced.
     */
    public static String getConditionsById(String id, Map<String, JsonValueObj> reportCond) {
        List<JsonValueItem> valueItems = reportCond.get(id).getValueList();
        if (null != valueItems && !valueItems.isEmpty()) {
            StringBuffer sb = new StringBuffer();
            for (JsonValueItem jsonValueItem : valueItems) {
                sb.append(jsonValueItem.getValue());
                sb.append(COMMA);
            }
            // Cuts the comma after the last value.
            return sb.substring(0, sb.length() - 1);
        }
        
        return null;
    }
    
    /**
     * CRC验证
     * 
     * @return true:CRC验证正确，传入的时JSON串是正确 false:CRC验证错误，传入的时JSON串非法
     */
    public boolean validateCrc() {
        // 检验报表ID的合法性
        if (null != reportId && !reportId.isEmpty()) {
            // A given reportId must be 1 to 30 ASCII letters or digits; a null or empty one skips
            // this check.
            if (!reportId.matches("^[a-zA-Z0-9]{1,30}$")) {
                return false;
            }
            
        }
        
        // 不为null且非空
        if (null != conditionStr && !conditionStr.isEmpty()) {
            // 检验是否JSON串
            if (conditionStr.startsWith("[") && conditionStr.endsWith("]")) {
                // The condition must start with '[', end with ']', be at most 30720 characters, be
                // valid JSON and convert to a condition map before its CRC is compared; an empty
                // or null condition passes without a CRC.
                if (conditionStr.length() > 30720) {
                    return false;
                }
                if (!JSONUtil.isValidJsonStr(conditionStr)) {
                    return false;
                }
                // 校验是否是一个正确的JSON串----如果是异常说明不是
                try {
                    JSONUtil.transformKeyValueObjMap(conditionStr);
                }
                catch (ParaException e) {
                    return false;
                }
            }
            else {
                return false;
            }
            return validateCheckCode(conditionStr, checkCode);
        }
        else {
            return true;
        }
    }
    
    /**
     * CRC验证
     * 
     * @param conditionStrCh 报表条件
     * @param checkCodeCh CRC码
     * @return boolean
     */
    private boolean validateCheckCode(String conditionStrCh, String checkCodeCh) {
        // 检查CRC码
        long code = CRCCheckUtil.getCrc32Code(conditionStrCh);
        // Compared as text: checkCode must be the decimal String.valueOf of the CRC32, so a hex
        // form, leading zeros or a null checkCode all fail.
        if (!String.valueOf(code).equals(checkCodeCh)) {
            LOGGER.error("conditionStr has been modified");
            return false;
        }
        return true;
    }
    
    /**
     * 收件人长度校验
     * 
     * @return
     */
    public boolean validateMainAddressees() {
        // 处理收件人中的多个邮箱地址
        String[] each = mainAddressees.split(";");
        for (String tempeach : each) {
            if (tempeach.length() > EMAIL_MAX_LENGTH) {
                return false;
            }
            if (!tempeach.matches(EMAIL_REGEX)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * 抄送人校验
     * 
     * @return
     */
    public boolean validateccAddressee() {
        // 抄送人为空，不用校验
        if (ccAddressee == null || "".equals(ccAddressee.trim())) {
            return true;
        }
        // 处理抄送人中的多个邮箱地址
        String[] each = ccAddressee.split(";");
        // Each address must meet the same two rules as in validateMainAddressees.
        for (String tempeach : each) {
            if (tempeach.length() > EMAIL_MAX_LENGTH) {
                return false;
            }
            if (!tempeach.matches(EMAIL_REGEX)) {
                return false;
            }
        }
        return true;
    }
    
    public String getCheckCode() {
        return checkCode;
    }
    
    public void setCheckCode(String checkCode) {
        this.checkCode = checkCode;
    }
    
    public String getTheme() {
        return theme;
    }
    
    public void setTheme(String theme) {
        this.theme = theme;
    }
    
    public String getMainAddressees() {
        return mainAddressees;
    }
    
    public void setMainAddressees(String mainAddressees) {
        this.mainAddressees = mainAddressees;
    }
    
    public String getCcAddressee() {
        return ccAddressee;
    }
    
    public void setCcAddressee(String ccAddressee) {
        this.ccAddressee = ccAddressee;
    }
    
    public String getContent() {
        return content;
    }
    
    public void setContent(String content) {
        this.content = content;
    }
    
    public String getExportTypes() {
        return exportTypes;
    }
    
    public void setExportTypes(String exportTypes) {
        this.exportTypes = exportTypes;
    }
    
    public String getType() {
        return type;
    }
    
    public void setType(String type) {
        this.type = type;
    }
    
    public String getPageSize() {
        return pageSize;
    }
    
    public void setPageSize(String pageSize) {
        this.pageSize = pageSize;
    }
    
    public String getPageNum() {
        return pageNum;
    }
    
    public void setPageNum(String pageNum) {
        this.pageNum = pageNum;
    }
    
    public String getCheckBackTaskReport() {
        return checkBackTaskReport;
    }
    
    public void setCheckBackTaskReport(String checkBackTaskReport) {
        this.checkBackTaskReport = checkBackTaskReport;
    }
    
    public String getFirstQuery() {
        return firstQuery;
    }
    
    public void setFirstQuery(String firstQuery) {
        this.firstQuery = firstQuery;
    }
    
    public String getDataDrillTitle() {
        return dataDrillTitle;
    }
    
    public void setDataDrillTitle(String dataDrillTitle) {
        this.dataDrillTitle = dataDrillTitle;
    }
    
    public String getReportSessionId() {
        return reportSessionId;
    }
    
    public void setReportSessionId(String reportSessionId) {
        this.reportSessionId = reportSessionId;
    }
    
    public String getOrderField() {
        return orderField;
    }
    
    public void setOrderField(String orderField) {
        this.orderField = orderField;
    }
    
    public String getOrderType() {
        return orderType;
    }
    
    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }
    
    /**
     * @return the downloadFileName
     */
    public String getDownloadFileName() {
        return downloadFileName;
    }
    
    /**
     * @param downloadFileName the downloadFileName to set
     */
    public void setDownloadFileName(String downloadFileName) {
        // Holds the base name from the client on input; downloadFile replaces it with the encoded
        // full name for the response.
        this.downloadFileName = downloadFileName;
    }
    
    /**
     * @return the fileTime
     */
    public String getFileTime() {
        return fileTime;
    }
    
    /**
     * @param fileTime the fileTime to set
     */
    public void setFileTime(String fileTime) {
        // Must equal the timestamp that exportReport returned, because it names both the directory
        // and part of the file name.
        this.fileTime = fileTime;
    }
    
    /**
     * @return the inputStream
     */
    public InputStream getInputStream() {
        return inputStream;
    }
    
    /**
     * @param inputStream the inputStream to set
     */
    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }
    
    /**
     * @return the formType
     */
    public String getFormType() {
        return formType;
    }
    
    /**
     * @param formType the formType to set
     */
    public void setFormType(String formType) {
        // Export format used by downloadFile to pick the suffix, and recorded as the log target.
        this.formType = formType;
    }
    
    /**
     * @return the requestSessionId
     */
    public String getRequestSessionId() {
        return requestSessionId;
    }
    
    /**
     * @param requestSessionId the requestSessionId to set
     */
    public void setRequestSessionId(String requestSessionId) {
        // The id returned by exportReport; ajaxReportExportStatus uses it as the key into
        // reportExportStatus.
        this.requestSessionId = requestSessionId;
    }
}
