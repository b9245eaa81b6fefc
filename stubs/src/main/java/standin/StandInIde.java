/*
 * Stand-in for the IntelliJ IDEA host, not the real IDE: reads the plug-in's META-INF/plugin.xml and
 * registers what it declares, keeps persistent settings in a config folder, serves /api/<name> on
 * the built-in HTTP server, and opens each folder given on the command line as a project in a
 * window with the project tree, a Tools menu and File > Settings.
 * Properties: standin.port (default 63342, 0 for a free one), standin.config (the config folder).
 */
package standin;

import com.intellij.ide.projectView.ProjectView;
import com.intellij.ide.projectView.impl.AbstractProjectViewPane;
import com.intellij.ide.projectView.impl.ProjectViewImpl;
import com.intellij.ide.projectView.impl.ProjectViewListener;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.util.messages.Topic;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jetbrains.ide.RestService;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StandInIde {

    private static final Logger LOG = Logger.getInstance(StandInIde.class);

    private final Path myConfigDir = Paths.get(System.getProperty("standin.config", System.getProperty("user.home") + "/.standin-ide/config"));
    private final List<PersistentStateComponent<?>> myStateComponents = new ArrayList<>();
    private final List<StartupActivity> myStartupActivities = new ArrayList<>();
    private final List<Configurable> myConfigurables = new ArrayList<>();
    private final Map<String, AnAction> myActions = new LinkedHashMap<>();
    private final List<RestService> myRestServices = new ArrayList<>();
    private int myPort;
    private int myWindows;

    public static void main(String[] args) throws Exception {
        StandInIde ide = new StandInIde();
        ide.boot();
        if (args.length == 0) ide.showWindow(null);
        for (String arg : args) ide.showWindow(ide.openProject(Paths.get(arg)));
    }

    /** Registers what plugin.xml declares and starts the built-in server. */
    public void boot() throws Exception {
        try (InputStream in = getClass().getResourceAsStream("/META-INF/plugin.xml")) {
            NodeList all = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("*");
            for (int i = 0; i < all.getLength(); i++) register((Element) all.item(i));
        }
        myPort = startServer(Integer.getInteger("standin.port", 63342));
        LOG.info("built-in server on http://localhost:" + myPort + ", settings in " + myConfigDir);
    }

    /**
     * Reads every element of plugin.xml, nested or not, by tag name alone, and skips any other
     * tag. Unlike the IntelliJ Platform, which creates application services on first request, this
     * stub builds each one and loads its stored state while booting.
     */
    @SuppressWarnings("unchecked")
    private void register(Element e) throws Exception {
        Application app = ApplicationManager.getApplication();
        switch (e.getTagName()) {
            case "applicationService":
                Object service = create(e.getAttribute("serviceImplementation"));
                if (service instanceof PersistentStateComponent) {
                    myStateComponents.add((PersistentStateComponent<?>) service);
                    loadState((PersistentStateComponent<?>) service);
                }
                app.registerService(service);
                break;
            case "postStartupActivity":
                myStartupActivities.add((StartupActivity) create(e.getAttribute("implementation")));
                break;
            case "applicationConfigurable":
                myConfigurables.add((Configurable) create(e.getAttribute("instance")));
                break;
            case "httpRequestHandler":
                myRestServices.add((RestService) create(e.getAttribute("implementation")));
                break;
            case "listener":
                Topic<Object> topic = new Topic<>((Class<Object>) Class.forName(e.getAttribute("topic")));
                app.getMessageBus().connect(app).subscribe(topic, create(e.getAttribute("class")));
                break;
            case "action":
                myActions.put(e.getAttribute("text"), (AnAction) create(e.getAttribute("class")));
                break;
            default:
        }
    }

    private static Object create(String className) throws Exception {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    private Path storageFile(Object component) {
        return myConfigDir.resolve(component.getClass().getAnnotation(State.class).storages()[0].value());
    }

    /** Loads the component's public state fields from its storage file, when there is one. */
    @SuppressWarnings("unchecked")
    public <T> void loadState(PersistentStateComponent<T> component) throws Exception {
        // Only the first declared storage is read, as Properties XML rather than the platform's
        // own format. When no file exists, the stub returns without calling noStateLoaded, which
        // the platform calls.
        Path file = storageFile(component);
        if (!Files.exists(file)) return;
        Properties stored = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            stored.loadFromXML(in);
        }
        T state = (T) component.getState().getClass().getDeclaredConstructor().newInstance();
        for (Field f : state.getClass().getFields()) {
            String v = stored.getProperty(f.getName());
            if (v == null) continue;
            f.set(state, f.getType() == boolean.class ? Boolean.valueOf(v) : f.getType() == int.class ? Integer.valueOf(v) : v);
        }
        component.loadState(state);
    }

    public void saveSettings() {
        for (PersistentStateComponent<?> component : myStateComponents) {
            try {
                Properties stored = new Properties();
                Object state = component.getState();
                // Every non-null public field is written as text, each time this runs.
                for (Field f : state.getClass().getFields()) {
                    if (f.get(state) != null) stored.setProperty(f.getName(), String.valueOf(f.get(state)));
                }
                Files.createDirectories(myConfigDir);
                try (OutputStream out = Files.newOutputStream(storageFile(component))) {
                    stored.storeToXML(out, null);
                }
            } catch (Exception e) {
                LOG.error("cannot save " + storageFile(component), e);
            }
        }
    }

    private int startServer(int port) throws InterruptedException {
        ChannelInitializer<SocketChannel> init = new ChannelInitializer<>() {
            @Override
            protected void initChannel(SocketChannel ch) {
                ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(1 << 16), new SimpleChannelInboundHandler<FullHttpRequest>() {
                    @Override
                    protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) throws Exception {
                        QueryStringDecoder decoder = new QueryStringDecoder(request.uri());
                        for (RestService service : myRestServices) {
                            if (service.process(decoder, request, ctx)) return;
                        }
                        RestService.sendStatus(HttpResponseStatus.NOT_FOUND, false, ctx.channel());
                    }
                });
            }
        };
        // Binds the loopback address at exactly the given port and fails if it is taken, whereas
        // the platform's built-in server moves on to the following ports. Port 0 takes a free
        // port, which getPort then reports.
        InetSocketAddress address = (InetSocketAddress) new ServerBootstrap()
                .group(new MultiThreadIoEventLoopGroup(1, NioIoHandler.newFactory()))
                .channel(NioServerSocketChannel.class)
                .childHandler(init)
                .bind(InetAddress.getLoopbackAddress(), port).sync().channel().localAddress();
        return address.getPort();
    }

    public int getPort() {
        return myPort;
    }

    /** Runs the startup activities, then builds the project view and reports its init complete. */
    public Project openProject(Path dir) throws Exception {
        Project project = ProjectManager.getInstance().openProject(dir);
        // The platform runs post-startup activities after the project has opened, in the
        // background. Here each runs on the calling thread, in plugin.xml order, before the tree
        // is built.
        for (StartupActivity activity : myStartupActivities) activity.runActivity(project);
        AbstractProjectViewPane pane = paneOf(project);
        SwingUtilities.invokeAndWait(() -> pane.updateFromRoot(false));
        project.getMessageBus().syncPublisher(ProjectViewListener.TOPIC).initCompleted();
        return project;
    }

    public static AbstractProjectViewPane paneOf(Project project) {
        ProjectViewImpl view = (ProjectViewImpl) ProjectView.getInstance(project);
        return view.getProjectViewPaneById(view.getPaneIds().iterator().next());
    }

    public Map<String, AnAction> getActions() {
        return myActions;
    }

    public List<Configurable> getConfigurables() {
        return myConfigurables;
    }

    /** OK and Apply: applies each modified page, then saves; false when a page refuses. */
    public boolean applySettings() {
        try {
            for (Configurable c : myConfigurables) {
                if (c.isModified()) c.apply();
            }
        } catch (ConfigurationException e) {
            // The real Settings dialog shows this refusal to the user. Pages applied before the
            // refusing one stay applied but are not saved.
            LOG.warn("settings not applied: " + e.getMessage());
            return false;
        }
        saveSettings();
        return true;
    }

    private void showWindow(Project project) {
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame(project == null ? "Stand-in IDE" : project.getName() + " - " + project.getBasePath());
            JMenu file = new JMenu("File");
            file.add("Settings…").addActionListener(ev -> showSettings(frame));
            JMenu tools = new JMenu("Tools");
            myActions.forEach((text, action) -> tools.add(text).addActionListener(ev -> action.actionPerformed(new AnActionEvent(project))));
            JMenuBar bar = new JMenuBar();
            bar.add(file);
            bar.add(tools);
            frame.setJMenuBar(bar);
            if (project != null) frame.add(new JScrollPane(paneOf(project).getTree()));
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent ev) {
                    if (project != null) ProjectManager.getInstance().closeProject(project);
                    // Closing the last window saves settings and ends the JVM, where the real IDE
                    // keeps running with its welcome screen.
                    if (--myWindows > 0) return;
                    saveSettings();
                    System.exit(0);
                }
            });
            frame.setSize(480, 600);
            myWindows++;
            frame.setVisible(true);
        });
    }

    private void showSettings(JFrame owner) {
        JDialog dialog = new JDialog(owner, "Settings", true);
        JTabbedPane pages = new JTabbedPane();
        for (Configurable c : myConfigurables) pages.addTab(c.getDisplayName(), c.createComponent());
        JButton ok = new JButton("OK");
        JButton cancel = new JButton("Cancel");
        JButton apply = new JButton("Apply");
        ok.addActionListener(ev -> {
            if (applySettings()) dialog.dispose();
        });
        cancel.addActionListener(ev -> dialog.dispose());
        apply.addActionListener(ev -> applySettings());
        Timer enabler = new Timer(200, ev -> apply.setEnabled(myConfigurables.stream().anyMatch(Configurable::isModified)));
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent ev) {
                enabler.stop();
                myConfigurables.forEach(Configurable::disposeUIResources);
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        buttons.add(apply);
        dialog.add(pages);
        dialog.add(buttons, BorderLayout.SOUTH);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
        enabler.setInitialDelay(0);
        enabler.start();
        dialog.setVisible(true);
    }
}
