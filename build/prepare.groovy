// Runs in phase initialize (gmavenplus): the steps an Android build would take before compiling.
// 1. Each resolved AAR is unpacked under target/aar; its classes.jar (and libs/*.jar) goes on the
//    class paths in its place.
// 2. The sources not named in the pom's excluded.sources are linked into target/included, which
//    becomes the main source root for kotlinc and javac.
// 3. aapt compiles src/main/res with every AAR's res into target/resources.ap_ and writes the
//    R classes (the app's and each library's) to target/generated-sources/r. The ids that
//    src/main/java/app/daldeno/android/R.java gives must come out the same.
// 4. Robolectric's test_config.properties points at the merged manifest and resources.ap_.
import java.nio.file.*
import java.util.zip.ZipFile
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def base = project.basedir.toPath()
def target = base.resolve('target')
def pkg = project.properties['app.package']
Files.createDirectories(target)

// ---- 1. AARs ---------------------------------------------------------------------------
def handler = new DefaultArtifactHandler('aar')
handler.addedToClasspath = true
handler.extension = 'aar'
handler.language = 'java'
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
def aars = []
def artifacts = new LinkedHashSet(project.artifacts)
project.artifacts.findAll { it.type == 'aar' }.each { a ->
  def dir = target.resolve("aar/${a.groupId}-${a.artifactId}-${a.version}")
  if (!Files.exists(dir.resolve('.done'))) {
    new ZipFile(a.file).withCloseable { zip ->
      zip.entries().each { e ->
        def out = dir.resolve(e.name).normalize()
        if (!out.startsWith(dir)) return
        if (e.isDirectory()) { Files.createDirectories(out); return }
        Files.createDirectories(out.parent)
        zip.getInputStream(e).withCloseable { Files.copy(it, out, StandardCopyOption.REPLACE_EXISTING) }
      }
    }
    Files.createDirectories(dir)
    Files.writeString(dir.resolve('.done'), '')
  }
  aars << [artifact: a, dir: dir]
  def classes = dir.resolve('classes.jar')
  if (Files.exists(classes)) {
    a.file = classes.toFile()
    a.artifactHandler = handler
  } else {
    artifacts.remove(a)
  }
  def libs = dir.resolve('libs')
  if (Files.isDirectory(libs)) {
    Files.list(libs).filter { it.toString().endsWith('.jar') }.each { jar ->
      def extra = new DefaultArtifact(a.groupId, "${a.artifactId}-lib-${jar.fileName.toString() - '.jar'}",
          a.version, a.scope, 'jar', null, jarHandler)
      extra.file = jar.toFile()
      artifacts << extra
    }
  }
}
project.artifacts = artifacts

// ---- 2. The sources in the build -------------------------------------------------------
def srcRoot = base.resolve('src/main/java')
def globs = (project.properties['excluded.sources'] ?: '').split(/\s+/).findAll { it }
def fs = FileSystems.default
// a line starting with ! takes files back in from a wider pattern
def matchers = globs.findAll { !it.startsWith('!') }.collect { fs.getPathMatcher("glob:${it}") }
def kept = globs.findAll { it.startsWith('!') }.collect { fs.getPathMatcher("glob:${it.substring(1)}") }
def included = target.resolve('included')
if (Files.exists(included)) {
  Files.walk(included).sorted(Comparator.reverseOrder()).each { Files.delete(it) }
}
Files.walk(srcRoot).filter { Files.isRegularFile(it) }.each { f ->
  def rel = srcRoot.relativize(f)
  if (matchers.any { it.matches(rel) } && !kept.any { it.matches(rel) }) return
  def link = included.resolve(rel.toString())
  Files.createDirectories(link.parent)
  Files.createSymbolicLink(link, f)
}
def rDir = target.resolve('generated-sources/r')
project.compileSourceRoots.remove(srcRoot.toString())
project.addCompileSourceRoot(included.toString())
project.addCompileSourceRoot(rDir.toString())

// ---- 3. Resources ----------------------------------------------------------------------
def LSTAR = '0x01010647'
def resDirs = []
def packages = []
def lstarStyleables = [] as Set
aars.each { m ->
  def manifest = m.dir.resolve('AndroidManifest.xml')
  if (Files.exists(manifest)) {
    def p = (Files.readString(manifest) =~ /package="([^"]+)"/)
    if (p.find() && p.group(1) != pkg && !packages.contains(p.group(1))) packages << p.group(1)
  }
  def res = m.dir.resolve('res')
  if (!Files.isDirectory(res)) return
  def fixed = target.resolve("aar-res/${m.dir.fileName}")
  def done = target.resolve("aar-res/${m.dir.fileName}.done")
  if (!Files.exists(done)) {
    Files.walk(res).filter { Files.isRegularFile(it) }.each { f ->
      def out = fixed.resolve(res.relativize(f).toString())
      Files.createDirectories(out.parent)
      if (f.toString().endsWith('.xml')) {
        def text = Files.readString(f)
        // aapt2's short form of an id, which aapt doesn't read
        text = text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
        // android:lStar (API 31) is absent from the framework-res aapt knows; put back below
        text = text.replaceAll(/\s*<attr name="android:lStar"\s*\/>/, '')
        text = text.replaceAll(/\s+android:lStar="[^"]*"/, '')
        Files.writeString(out, text)
      } else {
        Files.copy(f, out, StandardCopyOption.REPLACE_EXISTING)
      }
    }
    Files.createDirectories(fixed)
    Files.writeString(done, '')
  }
  Files.walk(res).filter { it.toString().endsWith('.xml') && it.parent.fileName.toString().startsWith('values') }.each { f ->
    (Files.readString(f) =~ /(?s)<declare-styleable name="([^"]+)">(.*?)<\/declare-styleable>/).each { all, name, body ->
      if (body.contains('"android:lStar"')) lstarStyleables << name.replace('.', '_')
    }
  }
  resDirs << fixed
}

// the merged manifest: the app's, with the <activity> elements of the libraries' manifests
def appManifest = Files.readString(base.resolve('src/main/AndroidManifest.xml'))
def activities = aars.collect { m ->
  def f = m.dir.resolve('AndroidManifest.xml')
  if (!Files.exists(f)) return ''
  (Files.readString(f) =~ /(?s)<activity\b[^>]*\/>|<activity\b[^>]*[^\/]>.*?<\/activity>/).collect { it }.join('\n')
}.findAll { it }.join('\n').replace('${applicationId}', pkg)
def merged = target.resolve('AndroidManifest.xml')
Files.writeString(merged, appManifest.replace('</application>', activities + '\n</application>')
    .replace('${applicationId}', pkg))

def ap = target.resolve('resources.ap_')
if (Files.exists(rDir)) Files.walk(rDir).sorted(Comparator.reverseOrder()).each { Files.delete(it) }
Files.createDirectories(rDir)
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', merged.toString(), '-I', project.properties['framework.res'],
           '-S', base.resolve('src/main/res').toString()]
resDirs.each { cmd += ['-S', it.toString()] }
cmd += ['--extra-packages', packages.join(':'), '-J', rDir.toString(), '-F', ap.toString()]
def assets = base.resolve('src/main/assets')
if (Files.isDirectory(assets)) cmd += ['-A', assets.toString()]
def proc = cmd.execute()
def err = new StringBuffer()
proc.consumeProcessErrorStream(err)
proc.inputStream.text
if (proc.waitFor() != 0) throw new RuntimeException("aapt failed:\n${err}")

// put android:lStar back into the styleables that name it
Files.walk(rDir).filter { it.fileName.toString() == 'R.java' }.each { r ->
  def text = Files.readString(r)
  lstarStyleables.each { name ->
    def m = text =~ /(?s)(public static (?:final )?int\[\] ${name} = \{)(.*?)(\};)/
    if (!m.find()) return
    def ids = m.group(2).split(',').collect { it.trim() }.findAll { it }
    if (ids.contains(LSTAR)) return
    int at = ids.findIndexOf { Long.decode(it) > Long.decode(LSTAR) }
    if (at < 0) at = ids.size()
    ids.add(at, LSTAR)
    text = text.substring(0, m.start(2)) + ' ' + ids.join(', ') + ' ' + text.substring(m.end(2))
    text = text.replaceAll(/(public static (?:final )?int ${name}_(\w+) = )(\d+);/) { all, head, attr, idx ->
      int i = idx as int
      "${head}${i >= at ? i + 1 : i};"
    }
    text = text.replaceFirst(/(public static (?:final )?int\[\] ${name} = \{)/,
        "public static final int ${name}_android_lStar = ${at};\n    \$1")
  }
  Files.writeString(r, text)
}

// the ids the app's own R.java gives must be the ones aapt assigned
def generated = Files.readString(rDir.resolve(pkg.replace('.', '/') + '/R.java'))
def own = Files.readString(srcRoot.resolve('app/daldeno/android/R.java'))
def section = null
own.eachLine { line ->
  def c = line =~ /class (\w+) \{/
  if (c.find()) { section = c.group(1); return }
  def f = line =~ /int (\w+) = (\d+);/
  if (f.find()) {
    def g = generated =~ /(?s)class ${section} \{.*?int ${f.group(1)}\s*=\s*(0x[0-9a-fA-F]+);/
    def given = g.find() ? Long.decode(g.group(1)) : null
    if (given != Long.parseLong(f.group(2)))
      throw new RuntimeException("R.${section}.${f.group(1)}: aapt gave ${given}, R.java ${f.group(2)}")
  }
}

// ---- 4. Robolectric --------------------------------------------------------------------
def config = target.resolve('test-classes/com/android/tools/test_config.properties')
Files.createDirectories(config.parent)
Files.writeString(config, "android_merged_manifest=${merged}\nandroid_resource_apk=${ap}\nandroid_custom_package=${pkg}\n")
