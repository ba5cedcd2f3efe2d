/* Stand-in for the host (smart commits of the DVCS add-on): commands in commit messages, applied to the host's issues. */
package standin;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.plugins.dvcs.smartcommits.CommitMessageParser;
import com.atlassian.jira.plugins.dvcs.smartcommits.SmartcommitsService;
import com.atlassian.jira.plugins.dvcs.smartcommits.model.CommandsResults;
import com.atlassian.jira.plugins.dvcs.smartcommits.model.CommitCommands;
import com.atlassian.jira.user.ApplicationUser;
import standin.HostData.IssueImpl;
import standin.HostData.Transition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Smart commits: in a commit message, issue keys followed by commands, e.g.
 * {@code DEMO-1 DEMO-2 #comment Fixed it #time 1h 30m Tests #resolve}. A command runs on the keys
 * written before it (after the previous command's keys), its text runs to the next command (or the
 * keys right before it) or the end of the line. {@code #comment <text>} adds a comment,
 * {@code #time <1w 2d 3h 4m> [text]} logs work (a week of 5 days of 8 hours), any other
 * {@code #<name>} moves the issue along the workflow transition of that name ({@code start-progress}
 * for "Start Progress", or its unique prefix), with the text as a comment. The commit author is the
 * host user with the author's e-mail address and must be able to browse and edit
 * ({@code EDIT_ISSUES}) the issue.
 */
public class HostSmartCommits implements CommitMessageParser, SmartcommitsService {

    private static final Pattern KEY = Pattern.compile("(?<![A-Za-z0-9_])([A-Z][A-Z0-9_]+-[0-9]+)(?![A-Za-z0-9_])");
    private static final Pattern KEYS_BEFORE = Pattern.compile("(?<![A-Za-z0-9_])(?:[A-Z][A-Z0-9_]+-[0-9]+\\s+)+$");
    private static final Pattern COMMAND = Pattern.compile("(?<!\\S)#([A-Za-z][\\w-]*)");
    private static final Pattern TIME = Pattern.compile("^((?:\\d+(?:\\.\\d+)?[wdhm]\\s*)+)(.*)$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern DURATION = Pattern.compile("(\\d+(?:\\.\\d+)?)([wdhm])", Pattern.CASE_INSENSITIVE);

    private final HostData data;
    private final HostUsers users;
    private final EventPublisher events;

    public HostSmartCommits(HostData data, HostUsers users, EventPublisher events) {
        this.data = data;
        this.users = users;
        this.events = events;
    }

    @Override
    public CommitCommands parseCommitComment(String comment) {
        Commands commands = new Commands();
        if (comment == null) {
            return commands;
        }
        List<int[]> marks = new ArrayList<>(); // {start, end, argument end (commands) or -1 (keys)}
        Matcher command = COMMAND.matcher(comment);
        while (command.find()) {
            marks.add(new int[] {command.start(), command.end(), 0});
        }
        for (int i = 0; i < marks.size(); i++) {
            int next = i + 1 < marks.size() ? marks.get(i + 1)[0] : comment.length();
            int line = comment.indexOf('\n', marks.get(i)[1]);
            marks.get(i)[2] = line >= 0 && line < next ? line : next;
            Matcher keys = KEYS_BEFORE.matcher(comment.substring(marks.get(i)[1], marks.get(i)[2]));
            if (i + 1 < marks.size() && marks.get(i)[2] == next && keys.find()) {
                marks.get(i)[2] = marks.get(i)[1] + keys.start();
            }
        }
        Matcher key = KEY.matcher(comment);
        while (key.find()) {
            int at = key.start();
            if (marks.stream().noneMatch(m -> m[2] >= 0 && at >= m[1] && at < m[2])) {
                marks.add(new int[] {key.start(), key.end(), -1});
            }
        }
        marks.sort((a, b) -> Integer.compare(a[0], b[0]));
        List<String> keys = new ArrayList<>();
        boolean afterCommand = false;
        for (int[] mark : marks) {
            if (mark[2] < 0) {
                if (afterCommand) {
                    keys.clear();
                    afterCommand = false;
                }
                keys.add(comment.substring(mark[0], mark[1]));
                continue;
            }
            String name = comment.substring(mark[0] + 1, mark[1]).toLowerCase(Locale.ROOT);
            String text = comment.substring(mark[1], mark[2]).trim();
            List<String> arguments = new ArrayList<>();
            Matcher time = TIME.matcher(text);
            if (name.equals("time") && time.matches()) {
                arguments.add(time.group(1).trim());
                if (!time.group(2).trim().isEmpty()) {
                    arguments.add(time.group(2).trim());
                }
            } else if (!text.isEmpty()) {
                arguments.add(text);
            }
            for (String issueKey : keys) {
                commands.commands.add(new CommitCommands.CommitCommand(issueKey, name, arguments));
            }
            afterCommand = true;
        }
        return commands;
    }

    /** Runs the commands as the author; a command that fails leaves the others running. */
    @Override
    public CommandsResults doCommands(CommitCommands commands, Set<Long> projectIds) {
        Results results = new Results(!commands.getCommands().isEmpty());
        if (commands.getCommands().isEmpty()) {
            return results;
        }
        Iterator<ApplicationUser> authors = users.findUsersByEmail(commands.getAuthorEmail()).iterator();
        if (!authors.hasNext()) {
            results.errors.add("No user has the e-mail address " + commands.getAuthorEmail() + " of the author of commit "
                    + commands.getRevision() + ", so its commands were not run.");
            return results;
        }
        // This stub runs the commands as the first user found with the author's e-mail address
        // even when several users share it, unlike the DVCS smart commits, which need that address
        // to match exactly one host user.
        ApplicationUser user = authors.next();
        for (CommitCommands.CommitCommand command : commands.getCommands()) {
            IssueImpl issue = data.issueByKey(command.getIssueKey(), false);
            if (issue == null || !data.hasPermission(ProjectPermissions.BROWSE_PROJECTS.toString(), issue.getProjectObject(), user)) {
                results.errors.add("The issue " + command.getIssueKey() + " does not exist or " + user.getName() + " cannot see it.");
            } else if (!data.hasPermission("EDIT_ISSUES", issue.getProjectObject(), user)) {
                results.errors.add(user.getName() + " cannot edit the issue " + issue.key + ".");
            } else if (projectIds != null && !projectIds.contains(issue.getProjectId())) {
                results.errors.add("The issue " + issue.key + " is not in a project of the repository of commit " + commands.getRevision() + ".");
            } else {
                run(command, issue, user, results);
            }
        }
        return results;
    }

    private void run(CommitCommands.CommitCommand command, IssueImpl issue, ApplicationUser user, Results results) {
        List<String> arguments = command.getArguments();
        String text = arguments.isEmpty() ? "" : arguments.get(arguments.size() - 1);
        switch (command.getCommandName()) {
            case "comment":
                if (text.isEmpty()) {
                    results.errors.add("#comment on " + issue.key + " has no text.");
                } else {
                    data.addComment(issue.id, user, text);
                }
                return;
            case "time":
                long seconds = arguments.isEmpty() ? 0 : seconds(arguments.get(0));
                if (seconds <= 0) {
                    results.errors.add("#time on " + issue.key + " needs a duration such as 1w 2d 3h 30m.");
                } else {
                    data.addWorklog(issue.id, user, seconds, arguments.size() > 1 ? text : null);
                }
                return;
            default:
                transition(command.getCommandName(), issue, user, text, results);
        }
    }

    private void transition(String name, IssueImpl issue, ApplicationUser user, String comment, Results results) {
        String wanted = normal(name);
        List<Transition> possible = data.transitions().stream().filter(t -> t.appliesTo(issue)).collect(Collectors.toList());
        List<Transition> found = possible.stream().filter(t -> normal(t.name).equals(wanted)).collect(Collectors.toList());
        if (found.isEmpty()) {
            found = possible.stream().filter(t -> normal(t.name).startsWith(wanted)).collect(Collectors.toList());
        }
        if (found.size() != 1) {
            results.errors.add((found.isEmpty() ? "No" : "More than one") + " transition '" + name + "' for " + issue.key
                    + " in status " + issue.status + ".");
            results.advice.add("Transitions of " + issue.key + ": " + possible.stream()
                    .map(t -> "#" + t.name.toLowerCase(Locale.ROOT).replace(' ', '-')).collect(Collectors.joining(", ")));
            return;
        }
        Transition transition = found.get(0);
        data.transition(issue.id, transition);
        if (!comment.isEmpty()) {
            data.addComment(issue.id, user, comment);
        }
        events.publish(new IssueEvent(data.issue(issue.id), Collections.emptyMap(), user,
                transition.event != null ? transition.event : EventType.ISSUE_GENERICEVENT_ID));
    }

    private static String normal(String name) {
        return name.toLowerCase(Locale.ROOT).replaceAll("[-_\\s]+", " ").trim();
    }

    /** Seconds of a duration such as {@code 1w 2d 3h 30m}. */
    static long seconds(String duration) {
        Matcher part = DURATION.matcher(duration);
        double seconds = 0;
        while (part.find()) {
            double n = Double.parseDouble(part.group(1));
            switch (Character.toLowerCase(part.group(2).charAt(0))) {
                case 'w':
                    // A week here is always 5 days and a day always 8 hours, while the host
                    // converts #time durations with its configurable time-tracking settings for
                    // working hours per day and working days per week.
                    seconds += n * 5 * 8 * 3600;
                    break;
                case 'd':
                    seconds += n * 8 * 3600;
                    break;
                case 'h':
                    seconds += n * 3600;
                    break;
                default:
                    seconds += n * 60;
            }
        }
        return Math.round(seconds);
    }

    static final class Commands implements CommitCommands {
        final List<CommitCommand> commands = new ArrayList<>();
        private String revision;
        private String commitComment;
        private Date commitDate;
        private String authorEmail;
        private String authorName;

        @Override
        public List<CommitCommand> getCommands() {
            return commands;
        }

        @Override
        public String getRevision() {
            return revision;
        }

        @Override
        public void setRevision(String revision) {
            this.revision = revision;
        }

        @Override
        public String getCommitComment() {
            return commitComment;
        }

        @Override
        public void setCommitComment(String commitComment) {
            this.commitComment = commitComment;
        }

        @Override
        public Date getCommitDate() {
            return commitDate;
        }

        @Override
        public void setCommitDate(Date commitDate) {
            this.commitDate = commitDate;
        }

        @Override
        public String getAuthorEmail() {
            return authorEmail;
        }

        @Override
        public void setAuthorEmail(String authorEmail) {
            this.authorEmail = authorEmail;
        }

        @Override
        public String getAuthorName() {
            return authorName;
        }

        @Override
        public void setAuthorName(String authorName) {
            this.authorName = authorName;
        }

        @Override
        public String toString() {
            return commands.stream().map(c -> c.getIssueKey() + " #" + c.getCommandName() + " " + c.getArguments())
                    .collect(Collectors.joining("; "));
        }
    }

    static final class Results implements CommandsResults {
        private final boolean hasCommands;
        final List<String> errors = new ArrayList<>();
        final List<String> advice = new ArrayList<>();

        Results(boolean hasCommands) {
            this.hasCommands = hasCommands;
        }

        @Override
        public boolean hasCommands() {
            return hasCommands;
        }

        @Override
        public boolean hasErrors() {
            return !errors.isEmpty();
        }

        @Override
        public List<String> getAllErrors() {
            return errors;
        }

        @Override
        public String getFirstAdvice() {
            return advice.isEmpty() ? null : advice.get(0);
        }
    }
}
