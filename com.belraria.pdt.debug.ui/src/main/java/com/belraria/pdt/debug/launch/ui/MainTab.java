/*
 * Builds the Main tab of a launch configuration dialog, where the user picks the projects to
 * install, an app ID, and two check boxes for copying projects and inspector mode. initializeFrom
 * loads the project list and app ID from the configuration, and derives them from the workbench
 * selection when those attributes are absent. performApply writes the widget state back. The
 * projects list is the shared model: the table viewer takes it as input, and the Add and Remove
 * handlers change it and then refresh the viewer. Each edit calls validateConfiguration, which
 * sets canSave, the error message and the dirty flag. The appIdIgnoreModify and
 * appIdModifiedByUser flags keep text set by code from counting as a user edit, so adding projects
 * replaces only an app ID the user has not typed or has cleared.
 */
package com.belraria.pdt.debug.launch.ui;

import com.belraria.pdt.core.CorePlugin;
import com.belraria.pdt.core.config.IProjectConstants;
import com.belraria.pdt.core.util.AppUtil;
import com.belraria.pdt.debug.core.launch.ILaunchConstants;
import com.belraria.pdt.debug.core.launch.LaunchUtil;
import com.belraria.pdt.debug.ui.Activator;
import com.belraria.pdt.debug.ui.Images;
import com.belraria.pdt.ui.AppIdSelectionDialog;
import com.belraria.pdt.ui.ProjectSelectionDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainTab extends AbstractLaunchTab {

    protected static final String ID = "com.belraria.pdt.debug.ui.MainTab";
    protected static final String NAME = "Main";

    protected TableViewer listViewer;
    protected Button addButton, removeButton;
    /**
     * Insertion-ordered list of chosen projects, and also the viewer's input object. Each path
     * that adds to it checks contains first, so a project appears at most once.
     */
    protected ArrayList<IProject> projects = new ArrayList<IProject>();

    protected Text appIdText;
    protected Button appIdBrowseButton;
    protected Button copyButton;
    protected Button inspectButton;

    /**
     * Set to true only while code calls setText on appIdText, so the modify listener returns early
     * and does not treat the change as a user edit.
     */
    protected boolean appIdIgnoreModify;
    /**
     * Set to true by the first user edit of the app ID. From then on, updateAppId leaves the text
     * alone unless it is empty.
     */
    protected boolean appIdModifiedByUser;

    /**
     * Result of the latest validateConfiguration run, returned as is by canSave().
     */
    protected boolean canSave;

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Image getImage() {
        return Images.getImage(Images.MAIN_TAB);
    }

    /**
     * Stacks the project group, a spacer and the launch group in a single-column composite.
     * setControl registers that composite as the tab's root control.
     */
    public void createControl(Composite parent) {
        Font font = parent.getFont();

        Composite comp = new Composite(parent, SWT.NONE);
        comp.setFont(font);
        GridLayout topLayout = new GridLayout(1, false);
        topLayout.verticalSpacing = 0;
        comp.setLayout(topLayout);
        GridData gd = new GridData(GridData.VERTICAL_ALIGN_FILL
                | GridData.HORIZONTAL_ALIGN_FILL | GridData.FILL_BOTH);
        gd.horizontalSpan = 1;
        comp.setLayoutData(gd);

        createPackageGroup(comp);
        createVerticalSpacer(comp, 1);
        createLaunchGroup(comp);

        setControl(comp);
    }

    protected void createPackageGroup(Composite parent) {
        Font font = parent.getFont();

        Group group = new Group(parent, SWT.NONE);
        group.setText("Projects:");
        group.setFont(font);
        GridLayout layout = new GridLayout(2, false);
        group.setLayout(layout);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        gd.horizontalSpan = 2;
        group.setLayoutData(gd);

        createPackageComp(group);
    }

    /**
     * Lays out a two-column composite with the growing table on the left and a fixed-width button
     * column on the right. The negative vertical indent pulls the table up toward the group title,
     * and the 80-pixel minimum height keeps a few rows visible when the dialog is small.
     */
    protected void createPackageComp(Composite parent) {
        Font font = parent.getFont();

        Composite listComp = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        listComp.setLayout(layout);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        gd.horizontalSpan = 2;
        gd.verticalIndent = -5;
        gd.minimumHeight = 80;
        listComp.setLayoutData(gd);

        Composite tableComp = new Composite(listComp, SWT.NONE);
        tableComp.setFont(font);
        layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        tableComp.setLayout(layout);
        gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        tableComp.setLayoutData(gd);

        Composite buttonComp = new Composite(listComp, SWT.NONE);
        buttonComp.setFont(font);
        layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        buttonComp.setLayout(layout);
        gd = new GridData(SWT.RIGHT, SWT.FILL, false, true);
        buttonComp.setLayoutData(gd);

        listViewer = new TableViewer(tableComp, SWT.BORDER | SWT.MULTI
                | SWT.TOP);
        listViewer.setLabelProvider(WorkbenchLabelProvider
                .getDecoratingWorkbenchLabelProvider());
        listViewer.setContentProvider(new IStructuredContentProvider() {

            public void inputChanged(Viewer viewer, Object oldInput,
                    Object newInput) {
            }

            public void dispose() {
            }

            // Returns the projects as an array only when the input is the projects list; for any
            // other input it returns null. The ViewerComparator set below orders rows by label, so
            // the display order can differ from the order of the list.
            public Object[] getElements(Object inputElement) {
                if (inputElement.equals(projects)) {
                    return projects.toArray(new IProject[projects.size()]);
                }
                return null;
            }
        });
        listViewer.setComparator(new ViewerComparator());
        listViewer.setInput(projects);
        // Each selection change re-enables or disables Remove, based on whether anything is
        // selected, and revalidates.
        listViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                updateButtonState();
                validateConfiguration();
            }
        });
        listViewer.getControl().setLayoutData(
                new GridData(SWT.FILL, SWT.FILL, true, true));

        addButton = createPushButton(buttonComp, "&Add...", null);
        addButton.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
                handleAddButtonSelected();
            }

            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });

        removeButton = createPushButton(buttonComp, "&Remove", null);
        removeButton.addSelectionListener(new SelectionListener() {
            // Removes every selected project from the model, then refreshes the viewer. Unlike
            // Add, this does not recompute the app ID, so the ID stays as it was.
            public void widgetSelected(SelectionEvent e) {
                ISelection selection = listViewer.getSelection();
                if (selection instanceof IStructuredSelection) {
                    for (Iterator it = ((IStructuredSelection) selection).iterator(); it
                            .hasNext();) {
                        IProject proj = (IProject) it.next();
                        projects.remove(proj);
                    }
                    listViewer.refresh();
                    updateButtonState();
                    validateConfiguration();
                }
            }

            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });

        // The list is still empty at this point, so this leaves Remove disabled.
        updateButtonState();
    }

    protected void createLaunchGroup(Composite parent) {
        Font font = parent.getFont();

        Group group = new Group(parent, SWT.NONE);
        group.setText("Launching");
        group.setFont(font);
        GridLayout layout = new GridLayout(3, false);
        group.setLayout(layout);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
        gd.horizontalSpan = 3;
        group.setLayoutData(gd);

        Label label = new Label(group, SWT.NONE);
        label.setText("App ID:");

        appIdText = createSingleText(group, 1);
        // Any edit that does not come from code marks the app ID as user-owned and revalidates.
        appIdText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                if (appIdIgnoreModify)
                    return;
                appIdModifiedByUser = true;
                validateConfiguration();
            }
        });

        appIdBrowseButton = createPushButton(group, "&Search...", null);
        appIdBrowseButton.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
                handleSearchButtonPressed();
            }

            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });

        // The check boxes span all three grid columns. Toggling one only revalidates; performApply
        // reads their state.
        copyButton = new Button(group, SWT.CHECK);
        GridData copyButtonGroupData = new GridData(SWT.FILL, SWT.FILL, true, false);
        copyButtonGroupData.horizontalSpan = 3;
        copyButton.setLayoutData(copyButtonGroupData);
        copyButton.setText("Copy projects to target");
        copyButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                validateConfiguration();
            }
        });
        
        inspectButton = new Button(group, SWT.CHECK);
        GridData inspectButtonGroupData = new GridData(SWT.FILL, SWT.FILL, true, false);
        inspectButtonGroupData.horizontalSpan = 3;
        inspectButton.setLayoutData(inspectButtonGroupData);
        inspectButton.setText("Start in &inspector mode");
        inspectButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                validateConfiguration();
            }
        });

    }

    /**
     * A null project list and a null app ID make initializeFrom derive both from the current
     * selection. Copying starts on and inspector mode starts off, which matches the defaults
     * initializeFrom uses when reading.
     */
    public void setDefaults(ILaunchConfigurationWorkingCopy config) {
        // project(s) to install
        config.setAttribute(ILaunchConstants.ATTR_PROJECT_LIST, (String) null);

        // app id
        config.setAttribute(ILaunchConstants.ATTR_APP_ID, (String) null);

        // copy projects?
        config.setAttribute(ILaunchConstants.ATTR_COPY_PROJECTS, true);
        
        config.setAttribute(ILaunchConstants.ATTR_INSPECTABLE, false);
    }

    @Override
    public void initializeFrom(ILaunchConfiguration config) {
        super.initializeFrom(config);

        // The list is cleared first so that switching between configurations does not merge their
        // project lists.
        projects.clear();
        try {
            String projectList = config.getAttribute(
                    ILaunchConstants.ATTR_PROJECT_LIST, (String) null);
            IProject[] possibleProjects;
            // A missing attribute means nothing has been applied yet, so the selected projects
            // plus the projects they require are used instead.
            if (projectList == null) {
                possibleProjects = getInitialProjects();
            } else {
                possibleProjects = LaunchUtil.getProjectsFromList(projectList);
            }
            // Keeps only existing projects that have the Palm nature, and skips repeats. For
            // example, the stored list [A, B, A] where B no longer exists becomes [A].
            for (IProject possibleProject : possibleProjects) {
                if (possibleProject.exists() && CorePlugin.hasPalmNature(possibleProject) && !projects.contains(possibleProject)) {
                    projects.add(possibleProject);
                }
            }
        } catch (CoreException e) {
            Activator.errorHandler().log(e);
        }
        // The refresh runs even after a logged CoreException, so the viewer shows whatever
        // projects were collected before the failure.
        listViewer.refresh();

        try {
            String appId;
            appId = config.getAttribute(ILaunchConstants.ATTR_APP_ID, (String) null);
            if (appId == null) {
                appId = getInitialAppId();
            }
            // The guard is raised before setText and lowered after it, so loading a configuration
            // neither marks the ID as user-edited nor triggers an extra validation from the
            // listener.
            appIdIgnoreModify = true;
            appIdText.setText(appId != null ? appId : "");
            appIdIgnoreModify = false;

            boolean copyProjects = config.getAttribute(
                    ILaunchConstants.ATTR_COPY_PROJECTS, true);
            copyButton.setSelection(copyProjects);
            
            boolean inspectable = config.getAttribute(
                    ILaunchConstants.ATTR_INSPECTABLE, false);
            inspectButton.setSelection(inspectable);

        } catch (CoreException e) {
            Activator.errorHandler().log(e);
        }

        // Remove's enabled state and the error message are recomputed once all widgets hold the
        // loaded values.
        updateButtonState();
        validateConfiguration();
    }

    public void performApply(ILaunchConfigurationWorkingCopy config) {
        // The project list is serialized through LaunchUtil, and the app ID is stored trimmed.
        String projectList = LaunchUtil
                .getProjectListFromProjects(projects.toArray(new IProject[projects
                        .size()]));
        config.setAttribute(ILaunchConstants.ATTR_PROJECT_LIST, projectList);
        config.setAttribute(ILaunchConstants.ATTR_APP_ID, appIdText.getText().trim());
        config.setAttribute(ILaunchConstants.ATTR_COPY_PROJECTS, copyButton.getSelection());
        config.setAttribute(ILaunchConstants.ATTR_INSPECTABLE, inspectButton.getSelection());
    }

    public boolean canSave() {
        return canSave;
    }

    /**
     * The only rule is that the app ID text is not empty; the length is checked without trimming.
     * Both outcomes mark the tab dirty and ask the dialog to update, so its buttons and message
     * reflect the new canSave value.
     */
    protected boolean validateConfiguration() {
        canSave = false;
        if (appIdText.getText().length() == 0) {
            setErrorMessage("App ID is required");
            setDirty(true);
            updateLaunchConfigurationDialog();
            return false;
        }
        canSave = true;
        setErrorMessage(null);
        setDirty(true);
        updateLaunchConfigurationDialog();
        return true;
    }

    public boolean isValid(ILaunchConfiguration config) {
        return super.isValid(config);
    }

    /**
     * Derives a starting app ID in stages, returning the first hit. First, for each selected
     * project, it tries the project's app ID and then the "app" name in its package info. The
     * second loop repeats the package-info lookup, which matters for a project whose getAppId
     * threw, because the first loop then skipped that project's package info. After that it
     * gathers the selected projects' service and account IDs and searches the other Palm projects
     * for a package that references one of them.
     */
    protected String getInitialAppId() {
        // try the app ids of the selected projects first
        IProject[] projects = getSelectedPalmProjects();
        for (IProject proj : projects) {
            JSONObject pkgInfo;
            try {
                // use the project's app id if it has one
                String appId = AppUtil.getAppId(proj);
                if (appId != null)
                    return appId;

                // otherwise use the app name from the package info
                pkgInfo = AppUtil.getPackageInfo(proj);
                if (pkgInfo == null)
                    continue;
                String appName = pkgInfo.optString("app", null);
                if (appName == null)
                    continue;
                return appName;
            } catch (CoreException e) {
                Activator.errorHandler().log(e);
            }
        }

        // try package info
        for (IProject proj : projects) {
            JSONObject pkgInfo;
            try {
                pkgInfo = AppUtil.getPackageInfo(proj);
                if (pkgInfo == null)
                    continue;
                String appName = pkgInfo.optString("app", null);
                if (appName == null)
                    continue;
                return appName;
            } catch (CoreException e) {
                Activator.errorHandler().log(e);
            }
        }

        // try services and accounts associated with the projects
        Set<IProject> projectSet = new HashSet<IProject>();
        Map<String, IProject> servicesMap = new HashMap<String, IProject>();
        Map<String, IProject> accountsMap = new HashMap<String, IProject>();
        for (IProject proj : projects) {
            projectSet.add(proj);
            try {
                JSONObject serviceInfo = AppUtil.getServiceInfo(proj);
                if (serviceInfo != null) {
                    String serviceId = serviceInfo
                            .optString(IProjectConstants.SERVICEINFO_JSON_ATTR_ID);
                    if (serviceId != null) {
                        servicesMap.put(serviceId, proj);
                    }
                }
            } catch (CoreException e) {
                Activator.errorHandler().log(e);
            }

            try {
                JSONObject accountInfo = AppUtil.getAccountInfo(proj);
                if (accountInfo != null) {
                    String accountId = accountInfo
                            .optString(IProjectConstants.ACCOUNTINFO_JSON_ATTR_ID);
                    if (accountId != null) {
                        accountsMap.put(accountId, proj);
                    }
                }
            } catch (CoreException e) {
                Activator.errorHandler().log(e);
            }
        }

        // look at other palm projects whose packages reference those services or accounts
        IProject[] allProjects = CorePlugin.getDefault().getPalmProjects();
        // For example, if selected project S has service ID "svc" and another project P's package
        // info lists services ["svc"] with app "p", the result is "p". Services are checked before
        // accounts within each project.
        for (IProject proj : allProjects) {
            if (projectSet.contains(proj))
                continue;
            
            try {
                JSONObject pkgInfo = AppUtil.getPackageInfo(proj);
                if (pkgInfo != null) {
                    JSONArray services = pkgInfo
                            .optJSONArray("services");
                    if (services != null) {
                        for (int i = 0; i < services.length(); ++i) {
                            if (servicesMap.containsKey(services.getString(i))) {
                                String id = pkgInfo
                                        .optString("app", null);
                                if (id != null)
                                    return id;
                            }
                        }
                    }
                    
                    JSONArray accounts = pkgInfo
                            .optJSONArray("accounts");
                    if (accounts != null) {
                        for (int i = 0; i < accounts.length(); ++i) {
                            if (accountsMap.containsKey(accounts
                                    .getString(i))) {
                                String id = pkgInfo
                                        .optString("app", null);
                                if (id != null)
                                    return id;
                            }
                        }
                    }
                    
                }
            } catch (JSONException e) {
                Activator.errorHandler().log(e);
            } catch (CoreException e) {
                Activator.errorHandler().log(e);
            }
        }

        // With no result, initializeFrom shows an empty field and validation reports that the App
        // ID is required.
        return null;
    }

    /**
     * Offers the distinct app IDs of all Palm projects, sorted alphabetically. The chosen ID is
     * set without the ignore guard, so it counts as a user edit and triggers validation.
     */
    protected void handleSearchButtonPressed() {
        // gather list of app ids
        ArrayList<String> appIds = new ArrayList<String>();
        IProject[] projects = CorePlugin.getDefault().getPalmProjects();
        for (IProject proj : projects) {
            try {
                String id = AppUtil.getAppId(proj);
                if (id != null && !appIds.contains(id))
                    appIds.add(id);
            } catch (CoreException e) {
                Activator.errorHandler().log(e);
            }
        }
        String[] list = appIds.toArray(new String[appIds.size()]);
        Arrays.sort(list);

        AppIdSelectionDialog dlg = new AppIdSelectionDialog(getShell(), list);
        if (dlg.open() == AppIdSelectionDialog.OK) {
            String appId = dlg.getSelectedAppId();
            if (appId != null) {
                appIdText.setText(appId);
            }
        }
    }

    /**
     * Remove is enabled only when the table is enabled, the list is not empty, and at least one
     * row is selected.
     */
    private void updateButtonState() {
        boolean enabled = false;
        if (listViewer.getControl().isEnabled() && projects.size() > 0) {
            ISelection selection = listViewer.getSelection();
            if (selection instanceof IStructuredSelection) {
                IProject proj = (IProject) ((IStructuredSelection) selection)
                        .getFirstElement();
                if (proj != null) {
                    enabled = true;
                }
            }
        }
        removeButton.setEnabled(enabled);
    }

    /**
     * The dialog offers only the Palm projects not yet listed. The chosen project is expanded with
     * the projects it requires, each added once, and then the app ID may be refreshed. Validation
     * runs even when the dialog is cancelled.
     */
    private void handleAddButtonSelected() {
        IProject[] palmProjects = CorePlugin.getDefault().getPalmProjects();
        List remainingProjects = new ArrayList(Arrays.asList(palmProjects));
        remainingProjects.removeAll(projects);
        ProjectSelectionDialog dlg = new ProjectSelectionDialog(getShell(),
                (IProject[]) remainingProjects
                        .toArray(new IProject[remainingProjects.size()]));
        if (dlg.open() == ProjectSelectionDialog.OK) {
            IProject proj = dlg.getSelectedProject();
            if (proj != null) {
                IProject[] list = LaunchUtil
                        .getRequiredProjects(new IProject[] { proj });
                for (IProject element : list) {
                    if (!projects.contains(element)) {
                        projects.add(element);
                    }
                }
                listViewer.refresh();
                updateAppId();
            }
        }
        validateConfiguration();
    }

    /**
     * Replaces the app ID only if the user never edited it or has left it empty. A null result
     * keeps the current text.
     */
    protected void updateAppId() {
        if (!appIdModifiedByUser || appIdText.getText().length() == 0) {
            String id = computeAppIdFromProjects();
            if (id != null) {
                appIdIgnoreModify = true;
                appIdText.setText(id);
                appIdIgnoreModify = false;
            }
        }
    }

    /**
     * Walks the list in insertion order, not the sorted display order, and returns the ID from the
     * first project whose app info has one. Projects whose lookup throws are logged and skipped.
     */
    protected String computeAppIdFromProjects() {
        // use the id from the first project that has app info
        for (IProject proj : projects) {
            try {
                JSONObject appInfo = AppUtil.getAppInfo(proj);
                if (appInfo == null)
                    continue;
                String appId = appInfo.optString(IProjectConstants.APPINFO_JSON_ATTR_ID, null);
                if (appId == null)
                    continue;
                return appId;
            } catch (CoreException e) {
                Activator.errorHandler().log(e);
            }
        }
        return null;
    }

    /**
     * Expands the selected Palm projects with the projects they require, using the same helper as
     * Add.
     */
    protected IProject[] getInitialProjects() {
        IProject[] selected = getSelectedPalmProjects();
        selected = LaunchUtil.getRequiredProjects(selected);
        return selected;
    }

}
