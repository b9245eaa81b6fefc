/*
 * Builds the settings page for project-tree refreshing and copies values between its Swing
 * controls and the ThaSettings state. createComponent builds the controls and fills them through
 * reset. isModified compares each control with the stored state. apply writes the values back,
 * then calls ThaPoller to reconfigure. disposeUIResources drops the controls, so createComponent
 * must run again before the other methods are used.
 */
package com.pelvedex.ide;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.util.ui.FormBuilder;

import java.awt.BorderLayout;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import org.jetbrains.annotations.Nullable;

/**
 * THA 项目树刷新:
 *   - 监听开关 (VFS 事件驱动, 正确性来源)
 *   - 轮询开关 + 间隔 (目录时间戳补刀, 速度来源)
 *   - 监听目录 (只扫这些子树; 留空=整个项目)
 *   - 忽略目录名 (黑名单, 如 node_modules dist)
 */
public class ThaSettingsConfigurable implements Configurable {

    /**
     * All of these are created in createComponent and nulled in disposeUIResources; isModified,
     * apply and reset dereference them, so those methods only work between the two calls.
     */
    private JPanel myPanel;
    private JCheckBox myAutoBox;
    private JCheckBox myPollBox;
    private JSpinner myIntervalSpinner;
    private JTextField myWatchField;
    private JTextField myIgnoredField;

    @Override
    public String getDisplayName() {
        return "THA 项目树刷新";
    }

    @Nullable
    @Override
    public JComponent createComponent() {
        myAutoBox = new JCheckBox("外部文件变化后自动刷新项目树（监听 VFS 事件，空闲时零开销）", true);
        myPollBox = new JCheckBox("同时用目录时间戳轮询压缩延迟（只读目录 mtime，不遍历文件内容）", true);
        // Starts at 1000 ms and allows 200 to 10000 ms in steps of 100 ms; reset at the end of
        // createComponent replaces the 1000 with the stored interval.
        myIntervalSpinner = new JSpinner(new SpinnerNumberModel(1000, 200, 10000, 100));

        myWatchField = new JTextField();
        myIgnoredField = new JTextField();

        JLabel hint = new JLabel(
                "<html><body style='width:520px'>"
                        + "两条线路同时开启效果最好：VFS 事件负责正确性，轮询负责速度。<br/>"
                        + "监听目录留空表示整个项目；忽略目录用来挡住 node_modules、dist 这类高频变动目录。"
                        + "</body></html>");

        myPanel = FormBuilder.createFormBuilder()
                .addComponent(myAutoBox)
                .addComponent(myPollBox)
                .addLabeledComponent("轮询周期（毫秒）：", myIntervalSpinner)
                .addLabeledComponent("监听目录（相对项目根，逗号分隔）：", myWatchField)
                .addLabeledComponent("忽略目录（目录名，逗号分隔）：", myIgnoredField)
                .addComponent(hint)
                .addComponentFillVertically(new JPanel(new BorderLayout()), 0)
                .getPanel();
        // Must run after every control exists, since reset writes into all of them; this is how
        // the page opens showing the saved values.
        reset();
        return myPanel;
    }

    @Override
    public boolean isModified() {
        ThaSettings.State s = ThaSettings.getInstance().getState();
        // The text fields are trimmed the same way apply trims them before storing, so an entry of
        // ' src ' compared with a stored 'src' does not mark the page as modified.
        return myAutoBox.isSelected() != s.autoRefresh
                || myPollBox.isSelected() != s.pollRefresh
                || ((Number) myIntervalSpinner.getValue()).intValue() != s.pollIntervalMs
                || !myWatchField.getText().trim().equals(s.watchDirs)
                || !myIgnoredField.getText().trim().equals(s.ignoredNames);
    }

    @Override
    public void apply() throws ConfigurationException {
        ThaSettings.State s = ThaSettings.getInstance().getState();
        s.autoRefresh = myAutoBox.isSelected();
        s.pollRefresh = myPollBox.isSelected();
        s.pollIntervalMs = ((Number) myIntervalSpinner.getValue()).intValue();
        s.watchDirs = myWatchField.getText().trim();
        s.ignoredNames = myIgnoredField.getText().trim();
        // 设置变了立刻按新配置重启轮询, 不用等重启 IDE
        ThaPoller.getInstance().reconfigure();
    }

    @Override
    public void reset() {
        ThaSettings.State s = ThaSettings.getInstance().getState();
        myAutoBox.setSelected(s.autoRefresh);
        myPollBox.setSelected(s.pollRefresh);
        myIntervalSpinner.setValue(s.pollIntervalMs);
        myWatchField.setText(s.watchDirs);
        myIgnoredField.setText(s.ignoredNames);
    }

    @Override
    public void disposeUIResources() {
        // Releases the controls; isModified or apply called after this without a new
        // createComponent would hit a null field.
        myPanel = null;
        myAutoBox = null;
        myPollBox = null;
        myIntervalSpinner = null;
        myWatchField = null;
        myIgnoredField = null;
    }
}
