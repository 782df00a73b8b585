/*
 * Drives a dialog that checks the code rules whose comma-separated ids arrive in the
 * selectedCodeRuleIds parameter for broken numbering. A manual check runs IntermitNoDetectUtil on
 * each id and stores the resulting ids in the page cache as comma-joined strings. It also sets a
 * flag that the view button requires before it opens the bos_coderule_intermitno list with those
 * ids. An automatic check queues a detection task and sets its own flag. The radio group and these
 * flags decide which one of four panes setPaneVisible shows.
 */
package kd.bos.coderule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.coderule.util.CodeRuleUtils;
import kd.bos.coderule.util.Util;
import kd.bos.coderule.util.intermitno.IntermitNoDetectDTO;
import kd.bos.coderule.util.intermitno.IntermitNoDetectUtil;
import kd.bos.coderule.util.intermitno.task.CreateDetectTaskUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * <p>编码规则中断号检测插件</p>
 */
public class CodeRuleIntermitNoDetectPlugin extends AbstractFormPlugin {

  /**
   * The first four keys name the pane states that setPaneVisible accepts. The other four are page
   * cache keys that keep flags and ids across requests on this view.
   */
  private static final String MAN_BTN = "man_btn";
  private static final String AUTO_BTN = "auto_btn";
  private static final String MAN_OVER = "man_over";
  private static final String AUTO_OVER = "auto_over";
  private static final String HAS_DETECTED = "has_detected";
  private static final String HAS_ADD_JOB = "has_add_job";
  private static final String PKS_KEY = "pks_key";
  private static final String PKS_KEY_LOST = "pks_key_lost";

  @Override
  public void initialize() {
    super.initialize();
    // These registrations route the three buttons' clicks into click.
    this.addClickListeners("man_check_btn","view_data_btn","auto_check_btn");
  }

  @Override
  public void afterCreateNewData(EventObject e) {
    // A new dialog starts on the manual check pane.
    setPaneVisible(MAN_BTN);
  }

  /**
   * 绑定按钮事件
   * @param evt
   */
  @Override
  public void click(EventObject evt) {
    Control c = (Control) evt.getSource();
    // The custom parameter is a comma-separated id string. When it is null, both check buttons
    // only show a tip.
    String pkValues = (String) getView().getFormShowParameter().getCustomParam("selectedCodeRuleIds");
    if ("man_check_btn".equalsIgnoreCase(c.getKey())) {
      // 手动检测，需要校验是否选择了相关的数据
      if (pkValues != null) {
        try {
          List<String> allIntermitIds = new ArrayList<>(); //中断号id
          List<String> lostIntermitIds = new ArrayList<>(); //丢失号id
          // Each split piece is passed to the util as an Object, one call per rule, and its two id
          // lists are merged across all rules.
          String[] pks = pkValues.split(",");
          for (Object pk : pks) {
            IntermitNoDetectDTO intermitNoDetectDTO = IntermitNoDetectUtil.checkCodeRuleIntermitNo(pk);
            allIntermitIds.addAll(intermitNoDetectDTO.getAllIntermitIds());
            lostIntermitIds.addAll(intermitNoDetectDTO.getLostIntermitIds());
          }
          // 如果存在中断号，则缓存中断号
          if(!CollectionUtils.isEmpty(allIntermitIds)){
            // Each list is cached only when it is non-empty, because setPksPageCache reads the
            // first element unconditionally. When a list is empty, any value cached under its key
            // by an earlier run is removed, so the result view shows only this run.
            setPksPageCache(allIntermitIds,PKS_KEY);
          }else{
            getPageCache().remove(PKS_KEY);
          }
          // 丢失号
          if(!CollectionUtils.isEmpty(lostIntermitIds)){
            setPksPageCache(lostIntermitIds,PKS_KEY_LOST);
          }else{
            getPageCache().remove(PKS_KEY_LOST);
          }
          // This line is reached only if no rule threw, so a failed run keeps the previous flag
          // and cached ids.
          getPageCache().put(HAS_DETECTED,Boolean.TRUE.toString());
          setPaneVisible(MAN_OVER);
        } catch (Exception e) {
          // The exception's message is shown, together with the detail text built by
          // Util.exInfoToStr.
          getView().showMessage(e.getMessage(), Util.exInfoToStr(e), MessageTypes.Default);
        }
      } else {
        getView().showTipNotification(ResManager.loadKDString("未选择编码规则。", "CodeRuleIntermitNoDetectPlugin_0", "bos-coderule", new Object[0]));
      }
    }else if("view_data_btn".equalsIgnoreCase(c.getKey())){
      // 查看中断号
      if(Boolean.parseBoolean(getPageCache().get(HAS_DETECTED))){
        // Both lists come from the cache written by the last manual check, and an absent key gives
        // an empty list.
        CodeRuleUtils.openBillFormListByPks(this,
            "bos_coderule_intermitno",getPksFromPageCache(PKS_KEY),getPksFromPageCache(PKS_KEY_LOST));
      }else{
        getView().showTipNotification(ResManager.loadKDString("未执行手动检测。", "CodeRuleIntermitNoDetectPlugin_1", "bos-coderule", new Object[0]));
      }

    }else if("auto_check_btn".equalsIgnoreCase(c.getKey())){
      // As in the manual branch, a missing selection only shows a tip.
      if (pkValues == null) {
        getView().showTipNotification(ResManager.loadKDString("未选择编码规则。", "CodeRuleIntermitNoDetectPlugin_0", "bos-coderule", new Object[0]));
        return;
      }
      // The task is created from the raw split ids, with no check that any piece is empty.
      CreateDetectTaskUtil.createTask(pkValues.split(","));
      getPageCache().put(HAS_ADD_JOB,Boolean.TRUE.toString());
      setPaneVisible(AUTO_OVER);
    }
  }


  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    // These keys are hidden here, and separately from the four panes that setPaneVisible switches.
    getView().setVisible(Boolean.FALSE,MAN_BTN,AUTO_BTN);
  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    String proName = e.getProperty().getName();
    if ("radiogroup".equalsIgnoreCase(proName)){
      // Radio value "man" shows the manual result pane once a manual check has run, and "auto"
      // does the same for the automatic pane once a job was added. Otherwise the matching check
      // pane is shown.
      Object radioValue = e.getChangeSet()[0].getNewValue();
      if("man".equals(radioValue)) {
       if(Boolean.parseBoolean(getPageCache().get(HAS_DETECTED))){
         setPaneVisible(MAN_OVER);
       }else{
         setPaneVisible(MAN_BTN);
       }
      }else if("auto".equals(radioValue)) {
        if(Boolean.parseBoolean(getPageCache().get(HAS_ADD_JOB))){
          setPaneVisible(AUTO_OVER);
        }else {
          setPaneVisible(AUTO_BTN);
        }
      }
    }
    // The view is refreshed after every property change, not only after radio group changes.
    this.getView().updateView();
  }

  /**
   * 保存至缓存中
   * @param allIntermitIds
   * @param key
   */
  private void setPksPageCache(List<String> allIntermitIds,String key){
    StringBuilder sb = new StringBuilder();
    // Worked example: ["101", "102"] is stored as "101,102", with commas only between ids.
    sb.append(allIntermitIds.get(0));
    for (int i = 1; i < allIntermitIds.size(); i++) {
      sb.append(',').append(allIntermitIds.get(i));
    }
    getPageCache().put(key,sb.toString());
  }

  /**
   * 获取缓存的参数
   * @return
   */
  private List<Object> getPksFromPageCache(String key){
    String str = getPageCache().get(key);
    // An absent or empty cache value returns the empty list below. Otherwise "101,102" becomes the
    // two Objects "101" and "102".
    if(StringUtils.isNotEmpty(str)){
      List<String> strings = Arrays.asList(str.split(","));
      return Optional.ofNullable(strings).map(List::stream).orElseGet(Stream::empty)
            .map(x->(Object)x).collect(Collectors.toList());
    }
    // The raw empty list is returned, and it cannot be added to.
    return Collections.EMPTY_LIST;
  }

  /**
   * 设置是否显示
   * @param btnKey
   */
  private void setPaneVisible(String btnKey){
      // Each known key makes exactly one pane visible and hides the other three. An unknown key
      // changes nothing.
      if(MAN_BTN.equals(btnKey)){
        getView().setVisible(Boolean.TRUE,"man_check_pane");
        getView().setVisible(Boolean.FALSE,
            "man_over_pane","auto_check_pane","auto_over_pane");
      }else if(AUTO_BTN.equals(btnKey)){
        getView().setVisible(Boolean.TRUE,"auto_check_pane");
        getView().setVisible(Boolean.FALSE,
            "man_check_pane","man_over_pane","auto_over_pane");
      }else if(MAN_OVER.equalsIgnoreCase(btnKey)){
        getView().setVisible(Boolean.TRUE,"man_over_pane");
        getView().setVisible(Boolean.FALSE,
            "man_check_pane","auto_check_pane","auto_over_pane");
      }else if(AUTO_OVER.equalsIgnoreCase(btnKey)){
        getView().setVisible(Boolean.TRUE,"auto_over_pane");
        getView().setVisible(Boolean.FALSE,
            "man_check_pane","man_over_pane","auto_check_pane");
      }

  }
}
